/*
 * Keeps a PluginService's sdkService in step with the binding: it is set from the binder on
 * connect and cleared to null on disconnect.
 */
package com.elrilor.garrivanSdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garrivan.wallpaper.GarrivanSdkServiceStub;

class PluginServiceConnection implements ServiceConnection {

    final PluginService service;

    PluginServiceConnection(PluginService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service.sdkService = GarrivanSdkServiceStub.asInterface(binder);
        // Posted only after sdkService is assigned, so the ready and drain steps that follow see
        // the connected interface.
        service.handler.post(new ServiceConnectedRunnable(this));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service.sdkService = null;
    }
}
