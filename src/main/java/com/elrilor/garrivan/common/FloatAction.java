/*
 * Action that animates a float from offset by length over duration ms. Each step passes the
 * current value to its FloatListener.
 */
package com.elrilor.garrivan.common;

class FloatAction extends Action {
	final BubbleCache owner;

	private FloatListener floatListener;

	FloatAction(BubbleCache owner, Animation animation, float offset, float length, int duration, FloatListener listener) {
		super(animation);
		this.owner = owner;

		animation.setRange(length, offset);
		animation.start(duration);

		this.floatListener = listener;
	}

	@Override
	void step() {
		floatListener.onValue(animation.currentFloat());
	}
}
