package com.garrivan.wallpaper;

/**
 * Starts the plugin of this class now (action 2).
 */
class ResetStartRunnable extends CursorQueryRunnable {

    ResetStartRunnable(GarrivanService service, String serviceClass) {
        super(service, serviceClass, null, 2);
    }
}
