/*
 * Forwards a drawable's redraw and timing requests to the crop view.
 */
package com.elrilor.garrivan.settings;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Redraws the crop view while its OK button transition runs.
 */
class RedrawCallback implements Drawable.Callback {
    final PictureCropView cropView;

    RedrawCallback(PictureCropView view) {
        cropView = view;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        cropView.invalidate();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        // The when value is an absolute uptime; for example, now + 16 becomes a 16 ms delay.
        cropView.postDelayed(what, when - SystemClock.uptimeMillis());
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        // Drops a pending step so it never runs on the view.
        cropView.removeCallbacks(what);
    }
}
