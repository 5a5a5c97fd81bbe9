/*
 * Keeps the service's sdkService field in step with the binding: it is set to the binder's
 * interface on connect and cleared on disconnect, so PendingSendRunnable skips the remote update
 * while unbound.
 */
package com.garrivan.wallpaper;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class SdkServiceConnection implements ServiceConnection {
    final GarrivanService service;

    SdkServiceConnection(GarrivanService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service.sdkService = GarrivanSdkServiceStub.asInterface(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service.sdkService = null;
    }
}
