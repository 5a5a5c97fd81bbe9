/*
 * Reaches the drawing engine through the shared service; when the service has no engine yet, the
 * broadcast is ignored instead of failing.
 */
package com.garrivan.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The device shuts down: the wallpaper stops drawing.
 */
class VisibilityReceiver extends BroadcastReceiver {
    final GarrivanService service;

    VisibilityReceiver(GarrivanService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service.engine != null) {
            service.engine.stopDrawing();
        }
    }
}
