package com.garrivan.wallpaper;

/**
 * Events of this key are to be removed; action is the one reported to their plugin (0 none).
 */
class ServiceEntry {
    final GarrivanService service;
    String key;
    int action;

    ServiceEntry(GarrivanService service, String key, int action) {
        this.service = service;
        this.key = key;
        this.action = action;
    }
}
