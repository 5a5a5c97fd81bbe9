/*
 * Orders schedule items by start time, earliest first: 100 against 160 gives -60.
 */
package com.garrivan.wallpaper;

import java.util.Comparator;

class StartTimeComparator implements Comparator<ScheduledItem> {
    StartTimeComparator(GarrivanService service) {
    }

    @Override
    public int compare(ScheduledItem a, ScheduledItem b) {
        return a.startTime - b.startTime;
    }
}
