package com.garrivan.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the broadcast it gets (a received SMS) to the service of this class: the service gets the
 * broadcast's action and extras, without a garrivan_action, so PluginService.onIntentReceived
 * handles it.
 */
class ActionReceiver extends BroadcastReceiver {
    final GarrivanService service;
    final String serviceClass;

    ActionReceiver(GarrivanService service, String serviceClass) {
        this.service = service;
        this.serviceClass = serviceClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.startService(new Intent(intent).setClassName(service, serviceClass));
    }
}
