package com.garrivan.wallpaper;

/**
 * A plugin row on the start schedule.
 */
class ScheduledItem {
    long rowId;
    /** Seconds since the epoch */
    int startTime;
    /** Started without a network: started again when the network is back */
    boolean dirty;

    ScheduledItem(GarrivanService service, long rowId, int startTime) {
        this.rowId = rowId;
        this.startTime = startTime;
    }
}
