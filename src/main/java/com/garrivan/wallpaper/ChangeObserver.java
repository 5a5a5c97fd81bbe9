package com.garrivan.wallpaper;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Content changed (calendar events, call log): starts the service that reads it.
 */
class ChangeObserver extends ContentObserver {
    final GarrivanService service;
    final String serviceClass;

    ChangeObserver(GarrivanService service, Handler handler, String serviceClass) {
        super(handler);
        this.service = service;
        this.serviceClass = serviceClass;
    }

    @Override
    public void onChange(boolean selfChange) {
        service.startServiceThread(serviceClass);
    }
}
