/*
 * Per-frame callback with the canvas (null from step), the current value, and whether the
 * animation has finished.
 */
package com.elrilor.garrivan.common;

import android.graphics.Canvas;

public interface FrameListener {
	void onFrame(Canvas canvas, int value, boolean complete);
}
