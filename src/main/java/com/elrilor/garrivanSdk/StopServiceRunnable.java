/*
 * Wraps the plugin service's stopSelf call so it can be posted as a Runnable.
 */
package com.elrilor.garrivanSdk;

class StopServiceRunnable implements Runnable {
    final PluginService service;
    StopServiceRunnable(PluginService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.stopSelf();
    }
}
