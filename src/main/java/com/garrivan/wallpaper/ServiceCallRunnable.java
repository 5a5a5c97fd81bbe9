package com.garrivan.wallpaper;

/**
 * Reports a usage event (10 bubble opened, 11 bubble removed) with its provider.
 */
class ServiceCallRunnable implements Runnable {
    final GarrivanService service;
    final int type;
    final String key;

    ServiceCallRunnable(GarrivanService service, int type, String key) {
        this.service = service;
        this.type = type;
        this.key = key;
    }

    @Override
    public void run() {
        service.getSdkClient().sendSetting(type, key);
    }
}
