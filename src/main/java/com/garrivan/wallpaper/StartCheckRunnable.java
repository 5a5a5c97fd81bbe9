package com.garrivan.wallpaper;

import android.database.Cursor;

import com.elrilor.garrivan.storage.PluginStore;

/**
 * Starts a due plugin of the schedule, records the start and puts it back on the schedule for
 * its next start, after its wait (seconds; a wait of 0 or less is not repeated).
 */
class StartCheckRunnable implements Runnable {
    final GarrivanService service;
    final ScheduledItem item;
    final int action;

    StartCheckRunnable(GarrivanService service, ScheduledItem item, int action) {
        this.service = service;
        this.item = item;
        this.action = action;
    }

    @Override
    public void run() {
        Cursor cursor = null;
        try {
            cursor = PluginStore.getInstance(service.getBaseContext()).queryById(item.rowId);
            if (cursor != null && cursor.moveToFirst() && PluginStore.isEnabled(cursor)) {
                int now = (int) (System.currentTimeMillis() / 1000);
                PluginStore.setLastStart(service.getBaseContext(), cursor, now);
                service.startServiceFromCursor(cursor, null, action);
                if (cursor.getInt(4) > 0) {
                    item.startTime = now + cursor.getInt(4);
                    service.runAction(Command.STARTED, item);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
