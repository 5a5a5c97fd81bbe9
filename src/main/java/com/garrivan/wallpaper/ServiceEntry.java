package com.garrivan.wallpaper;

/**
 * Events of this key are to be removed; action is the one reported to their plugin (0 none).
 */
class ServiceEntry {
    String key;
    int action;

    ServiceEntry(GarrivanService service, String key, int action) {
        this.key = key;
        this.action = action;
    }
}
