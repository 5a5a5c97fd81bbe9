package com.elrilor.garrivan.common;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;

/**
 * Runs the Actions of one view and keeps the Animations of finished ones for reuse. The view calls
 * step() on each frame it draws; step asks for the next frame while an action still runs.
 */
public class BubbleCache {
	private final View view;

	private final ArrayList<Action> actions = new ArrayList<Action>();

	private final ArrayList<Animation> spare = new ArrayList<Animation>();

	public BubbleCache(View view) {
		this.view = view;
	}

	private Animation obtain(boolean linear) {
		Animation animation = spare.isEmpty() ? new Animation(null) : spare.remove(spare.size() - 1);
		animation.interpolator = linear ? new LinearInterpolator() : new DecelerateInterpolator();
		return animation;
	}

	private <T extends Action> T start(T action) {
		actions.add(action);
		view.invalidate();
		return action;
	}

	/**
	 * Moves v from the rect from to the rect to in 300 ms; v shows from the first step on.
	 */
	public LayoutAction animate(View v, Rect to, Rect from) {
		return start(new LayoutAction(this, obtain(false), v, to, from));
	}

	/**
	 * Hands the listener the values from from to from + delta over ms milliseconds, evenly when
	 * linear, else slowing towards the end.
	 */
	public FloatAction animate(float from, float delta, int ms, boolean linear, FloatListener listener) {
		return start(new FloatAction(this, obtain(linear), from, delta, ms, listener));
	}

	/**
	 * Drops the running actions where they stand, without calling their listeners.
	 */
	public void clear() {
		actions.clear();
	}

	/**
	 * Steps every action; finished ones are detached, which calls their listeners.
	 */
	public void step() {
		for (int i = actions.size() - 1; i >= 0; i--) {
			Action action = actions.get(i);
			action.run();
			if (!action.isRunning()) {
				actions.remove(i);
				spare.add(action.detach());
			}
		}
		if (!actions.isEmpty()) {
			view.invalidate();
		}
	}
}
