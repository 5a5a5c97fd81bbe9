/*
 * Reacts to any broadcast it receives by asking its GarrivanService to schedule a delayed start;
 * the intent's contents are ignored.
 */
package com.garrivan.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class GarrivanReceiver extends BroadcastReceiver {
    final GarrivanService service;

    GarrivanReceiver(GarrivanService service) {
        this.service = service;
    }

	@Override
	public void onReceive(Context ctx, Intent intent) {
		service.scheduleDelayedStart();
	}
	
}
