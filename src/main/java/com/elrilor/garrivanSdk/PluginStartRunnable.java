/*
 * Defers a call to the given service's onPluginStart until whoever holds this runnable runs it.
 */
package com.elrilor.garrivanSdk;

class PluginStartRunnable implements Runnable {
    final PluginService service;
    PluginStartRunnable(PluginService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.onPluginStart();
    }
}
