/*
 * Pair of a gesture type and a value, where type 0 marks an empty slot.
 */
package com.elrilor.garrivan.common;

class TouchSample {
	int type;

	double value;

	final TouchTracker tracker;

	TouchSample(TouchTracker tracker) {
		this.tracker = tracker;
	}

	public void set(int type, double value) {
		this.type = type;
		this.value = value;
	}
}
