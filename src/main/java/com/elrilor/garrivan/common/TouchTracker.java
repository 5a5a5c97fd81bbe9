/*
 * Connects a view's touches to gesture callbacks. The constructor builds the GestureDetector with
 * both handler classes, takes the view itself as the TouchCallback, and installs a TouchHandler.
 * The fields hold the state those handlers share: the pinch start positions, the scaling flag,
 * span tracking and a pending show-press. A four-slot ring of TouchSample records pinch steps,
 * which averageVelocity folds into one result.
 */
package com.elrilor.garrivan.common;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class TouchTracker {
	/**
	 * Tracks the samples for the average velocity.
	 */
	private TouchSample[] samples = new TouchSample[4];

	private int index;

	public TouchTracker(View view) {
		initSamples();

		GestureDetector gestureDetector = new GestureDetector(new SimpleGestureHandler(this));
		gestureDetector.setOnDoubleTapListener(new DoubleTapHandler(this));

		// The view must implement TouchCallback, or this cast throws ClassCastException.
		callback = (TouchCallback) view;
		view.setOnTouchListener(new TouchHandler(this, gestureDetector));
	}

	float firstX, firstY, secondX, secondY;
	TouchCallback callback;
	private float swipeThreshold = 15;
	MotionEvent pendingEvent;
	boolean scaling;
	int growCount;
	int shrinkCount;
	double previousSpan;
	double spanChange;

	/**
	 * Returns 1 or 2 for a mostly horizontal move, 3 or 4 for a mostly vertical one, 0 otherwise.
	 */
	static int swipeDirection(float deltaX, float deltaY) {
		if (deltaX == 0) {
			if (deltaY > 0) {
				return 4;
			} else if (deltaY < 0) {
				return 3;
			}
		} else {
			// A direction counts only when one axis is more than twice the other. For example, (1,
			// 3) gives slope 3 and returns 4, while (2, 3) passes neither ratio test and returns
			// 0.
			float slope = deltaY / Math.abs(deltaX);
			if (slope < -2) {
				return 3;
			} else if (slope > 2) {
				return 4;
			} else if (deltaY == 0) {
				if (deltaX > 0) {
					return 1;
				} else if (deltaX < 0) {
					return 2;
				}
			} else {
				slope = deltaX / Math.abs(deltaY);
				if (slope < -2) {
					return 2;
				} else if (slope > 2) {
					return 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Opposite horizontal directions, or one horizontal with one still pointer, give 6, and the
	 * vertical cases give 5. A leading 0 is swapped, so (3, 0) and (0, 3) both give 5. Same
	 * directions such as (1, 1) give 0.
	 */
	static int combineDirections(int swipe1, int swipe2) {
		switch (swipe1) {
			case 1:
				if (swipe2 == 2 || swipe2 == 0) {
					return 6;
				}
				break;
			case 2:
				if (swipe2 == 1 || swipe2 == 0) {
					return 6;
				}
				break;
			case 3:
				if (swipe2 == 4 || swipe2 == 0) {
					return 5;
				}
				break;
			case 4:
				if (swipe2 == 3 || swipe2 == 0) {
					return 5;
				}
				break;
			case 0:
				if (swipe2 != 0) {
					return combineDirections(swipe2, swipe1);
				}
		}
		return 0;
	}

	final int gestureDirection(MotionEvent event) {
		// Each delta is the start position minus the current one. The starts then move to the
		// current positions, so each call measures movement since the previous call.
		int dir = combineDirections(swipeDirection(firstX - event.getX(0), firstY - event.getY(0)),
				swipeDirection(secondX - event.getX(1), secondY - event.getY(1)));

		firstX = event.getX(0);
		firstY = event.getY(0);
		secondX = event.getX(1);
		secondY = event.getY(1);
		return dir;
	}

	private void initSamples() {
		for (int samplePosition = 0; samplePosition < samples.length; ++samplePosition) {
			samples[samplePosition] = new TouchSample(this);
		}
	}

	/**
	 * Writes at index and wraps after the fourth slot, overwriting the oldest sample.
	 */
	void addSample(int type, double value) {
		samples[index].set(type, value);

		index++;
		if (index == samples.length) {
			index = 0;
		}
	}

	private void resetSamples() {
		samples[samples.length - 1].set(0, 0);
		index = 0;
	}

	/**
	 * Walks backwards from the newest sample, stopping at an empty slot or after a full lap. Only
	 * samples matching the newest type are averaged, so 24:-10, 24:-20, 23:5 from newest to oldest
	 * give type 24 with mean -15.
	 */
	final TouchSample averageVelocity() {
		int idx = index;
		int gestureType = 0;
		double velocity = 0;
		int count = 0;
		while (true) {
			if (--idx < 0) {
				idx = samples.length - 1;
			}
			TouchSample sample = samples[idx];
			if (sample.type == 0) {
				break;
			}
			if (gestureType == 0) {
				gestureType = sample.type;
			}
			if (gestureType == sample.type) {
				count++;
				velocity += sample.value;
			}
			if (idx == index) {
				break;
			}
		}

		// Clearing slot 3 and the index means that, after fewer than four new samples, the next
		// walk stops before reaching stale slots.
		resetSamples();

		if (count > 0) {
			samples[0].set(gestureType, velocity / count);
		} else {
			samples[0].set(0, 0);
		}
		// The result lives in slot 0, which the next addSample overwrites, so read it first.
		return samples[0];
	}
}
