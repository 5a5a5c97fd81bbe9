/*
 * Maps progress through the owning Animation's interpolator. valueAt returns offset plus the
 * truncated scaled span as an int, and floatValueAt returns from plus the scaled span. setOffset
 * and setRange each set span.
 */
package com.elrilor.garrivan.common;

class AnimationTrack {
	float from;
	int offset;
	float span;

	final Animation animation;

	AnimationTrack(Animation animation) {
		this.animation = animation;
	}

	int valueAt(float progress) {
		float factor = animation.interpolator.getInterpolation(progress);
		return (int) (factor * span) + offset;
	}

	public void setRange(float offset, float length) {
		this.from = offset;
		this.span = length;
	}

	void setOffset(int offset, float length) {
		this.offset = offset;
		this.span = length;
	}

	public float floatValueAt(float progress) {
		float factor = animation.interpolator.getInterpolation(progress);
		return from + (factor * span);
	}
}
