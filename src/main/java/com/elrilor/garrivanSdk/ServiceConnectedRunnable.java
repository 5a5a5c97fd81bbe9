/*
 * Runs on the plugin service's handler once it is connected, calling onPluginReady before
 * drainPendingIntents.
 */
package com.elrilor.garrivanSdk;

class ServiceConnectedRunnable implements Runnable {
    final PluginServiceConnection conn;
    ServiceConnectedRunnable(PluginServiceConnection conn) {
        this.conn = conn;
    }

    @Override
    public void run() {
        conn.service.onPluginReady();
        conn.service.drainPendingIntents();
    }
}
