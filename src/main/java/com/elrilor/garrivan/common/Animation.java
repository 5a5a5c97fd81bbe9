/*
 * Time-based tween. start stores a duration in milliseconds and the start time, and advance turns
 * the elapsed time into progress. The getters pass that progress through the interpolator using
 * AnimationTrack objects. One track serves single values, and four more tracks, made lazily by
 * animateBetween, drive the edges of a Rect. Once advance sees progress above 1, every getter
 * returns the end value.
 */
package com.elrilor.garrivan.common;

import android.graphics.Rect;
import android.view.animation.Interpolator;

class Animation {
	private AnimationTrack[] tracks;

	private AnimationTrack value = new AnimationTrack(this);

	private float duration;

	private long startTime;

	private Rect bounds;

	private float progress;

	boolean active;

	Interpolator interpolator;

	public Animation(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void advance() {
		// For example, 150 ms elapsed of a 300 ms duration gives 0.5. advance must run before the
		// getters so they see fresh progress.
		progress = (System.currentTimeMillis() - startTime) / duration;
		active = progress <= 1;
	}

	public void start(float duration) {
		this.duration = duration;
		startTime = System.currentTimeMillis();
		active = true;
	}

	public void setRange(float length, float offset) {
		value.setRange(offset, length);
	}

	public void setOffset(float length, int offset) {
		value.setOffset(offset, length);
	}

	public void animateBetween(Rect to, Rect from) {
		if (tracks == null) {
			tracks = new AnimationTrack[4];
			for (int i = 0; i < 4; i++) {
				tracks[i] = new AnimationTrack(this);
			}
			bounds = new Rect();
		}

		// Each edge starts at its from value and spans the gap to its to value, so left 10 to 40
		// gives offset 10 and span 30. getBounds needs this call first, because it creates the
		// tracks and the reused bounds Rect.
		tracks[0].setOffset(from.left, to.left - from.left);
		tracks[1].setOffset(from.top, to.top - from.top);
		tracks[2].setOffset(from.right, to.right - from.right);
		tracks[3].setOffset(from.bottom, to.bottom - from.bottom);
	}

	public int currentValue() {
		return !active ? value.valueAt(1) : value.valueAt(progress);
	}

	public Rect getBounds() {
		if (!active) {
			bounds.set(tracks[0].valueAt(1), tracks[1].valueAt(1), tracks[2].valueAt(1), tracks[3].valueAt(1));
		} else {
			bounds.set(tracks[0].valueAt(progress), tracks[1].valueAt(progress), tracks[2].valueAt(progress), tracks[3].valueAt(progress));
		}
		return bounds;
	}

	public boolean isActive() {
		return active;
	}

	public float currentFloat() {
		return !active ? value.floatValueAt(1) : value.floatValueAt(progress);
	}
}
