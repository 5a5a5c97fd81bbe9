package com.garrivan.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Connectivity changed: plugins that were started without a network are started again.
 */
class ResetReceiver extends BroadcastReceiver {
    final GarrivanService service;

    ResetReceiver(GarrivanService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service.isNetworkConnected()) {
            service.runAction(Command.RESET_START_TIMES, null);
        }
    }
}
