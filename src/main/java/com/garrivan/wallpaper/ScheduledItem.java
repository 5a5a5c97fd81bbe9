package com.garrivan.wallpaper;

/**
 * A plugin row on the start schedule.
 */
class ScheduledItem {
    final GarrivanService service;
    long rowId;
    /** Seconds since the epoch */
    int startTime;
    /** Started without a network: started again when the network is back */
    boolean dirty;

    ScheduledItem(GarrivanService service, long rowId, int startTime) {
        this.service = service;
        this.rowId = rowId;
        this.startTime = startTime;
    }
}
