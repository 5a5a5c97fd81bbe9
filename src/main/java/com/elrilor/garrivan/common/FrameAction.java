/*
 * Action that animates an int from offset by length over duration ms. It reports each value to its
 * FrameListener, along with whether the animation has ended.
 */
package com.elrilor.garrivan.common;

import android.graphics.Canvas;

class FrameAction extends Action {
    final BubbleCache owner;

    private FrameListener frameListener;

    FrameAction(BubbleCache owner, Animation animation, int offset, int length, int duration, FrameListener listener) {
        super(animation);
        this.owner = owner;

        animation.setOffset(length, offset);
        animation.start(duration);

        frameListener = listener;
    }

    @Override
    void step() {
        frameListener.onFrame(null, animation.currentValue(), !animation.active);
    }

    /**
     * Replaces the base onDraw, so drawing gives the listener the canvas instead of calling step.
     */
    @Override
    public void onDraw(Canvas canvas) {
        frameListener.onFrame(canvas, animation.currentValue(), !animation.active);
    }
}
