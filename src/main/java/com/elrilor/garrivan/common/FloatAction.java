package com.elrilor.garrivan.common;

/**
 * Passes the interpolated float, from offset to offset plus length, to the listener on each step.
 */
class FloatAction extends Action {
	final BubbleCache owner;

	private FloatListener listener2;

	FloatAction(BubbleCache owner, Animation animation, float offset, float length, int duration, FloatListener listener) {
		super(animation);
		this.owner = owner;

		animation.setRange(length, offset);
		animation.start(duration);

		this.listener2 = listener;
	}

	@Override
	void step() {
		listener2.onValue(animation.currentFloat());
	}
}
