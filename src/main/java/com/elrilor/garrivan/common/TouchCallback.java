/*
 * Receives numbered gestures. When filterTouch returns false, TouchHandler ignores the event.
 */
package com.elrilor.garrivan.common;

import android.view.MotionEvent;

public interface TouchCallback {
	void onGesture(int gesture, float startX, float startY, float value, MotionEvent event);

	boolean filterTouch(MotionEvent event);
}
