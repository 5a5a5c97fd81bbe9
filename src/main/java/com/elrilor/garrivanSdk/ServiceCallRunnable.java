package com.elrilor.garrivanSdk;

class ServiceCallRunnable implements Runnable {
    final PluginService service;
    ServiceCallRunnable(PluginService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.onPluginStart();
    }
}
