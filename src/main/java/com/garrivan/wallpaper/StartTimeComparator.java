package com.garrivan.wallpaper;

import java.util.Comparator;

class StartTimeComparator implements Comparator<ScheduledItem> {
    final GarrivanService service;

    StartTimeComparator(GarrivanService service) {
        this.service = service;
    }

    @Override
    public int compare(ScheduledItem a, ScheduledItem b) {
        return a.startTime - b.startTime;
    }
}
