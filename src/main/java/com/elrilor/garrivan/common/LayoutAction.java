/*
 * Animates a View's layout from the from Rect to the to Rect over 300 ms. The view is placed at
 * from at once. Each step makes the view visible and lays it out at the interpolated Rect.
 */
package com.elrilor.garrivan.common;

import android.graphics.Rect;
import android.view.View;

public class LayoutAction extends Action {
	final BubbleCache owner;

	private View view;

	LayoutAction(BubbleCache owner, Animation animation, View v, Rect to, Rect from) {
		super(animation);
		this.owner = owner;
		this.view = v;

		animation.animateBetween(to, from);
		animation.start(300);
		view.layout(from.left, from.top, from.right, from.bottom);
	}

	@Override
	void step() {
		if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
		}

		Rect bounds = animation.getBounds();
		view.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	public Rect currentRect() {
		return animation.getBounds();
	}
}
