/*
 * Base for animation-driven actions. Each draw or run first advances the bound Animation and then
 * calls step. detach tells the listener, unbinds the animation and returns it.
 */
package com.elrilor.garrivan.common;

import android.graphics.Canvas;

public abstract class Action implements Runnable {
	protected Animation animation;

	private ActionListener listener;

	Action() {
	}

	Action(Animation animation) {
		bind(animation);
	}

	abstract void step();

	public void draw(Canvas canvas) {
		animation.advance();
		onDraw(canvas);
	}

	void bind(Animation animation) {
		this.animation = animation;
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public void onDraw(Canvas canvas) {
		step();
	}

	/**
	 * Becomes false after detach, which nulls the animation.
	 */
	public boolean isRunning() {
		return animation != null && animation.isActive();
	}

	Animation detach() {
		if (listener != null) {
			listener.onAction(this);
		}
		Animation anim = animation;
		animation = null;
		return anim;
	}

	@Override
	public void run() {
		animation.advance();
		step();
	}
}
