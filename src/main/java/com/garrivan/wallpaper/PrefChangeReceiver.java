/*
 * Any broadcast it gets, whatever its action or extras, makes the service re-run its
 * preference-change handler on the service's own prefs, with a null key.
 */
package com.garrivan.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PrefChangeReceiver extends BroadcastReceiver
{
    final GarrivanService service;

    public PrefChangeReceiver(GarrivanService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.service.onSharedPreferenceChanged(this.service.prefs, null);
    }

}
