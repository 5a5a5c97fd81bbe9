package com.garrivan.wallpaper;

import android.database.Cursor;

import com.elrilor.garrivan.storage.PluginStore;

/**
 * Tells the plugin of this provider (its service class) what happened to its bubble syncId;
 * action 2 starts it, and that start is recorded.
 */
class CursorQueryRunnable implements Runnable {
    final GarrivanService service;
    final String key;
    final String syncId;
    final int action;

    CursorQueryRunnable(GarrivanService service, String key, String syncId, int action) {
        this.service = service;
        this.key = key;
        this.syncId = syncId;
        this.action = action;
    }

    @Override
    public void run() {
        Cursor cursor = null;
        try {
            cursor = PluginStore.getInstance(service.getBaseContext()).queryByClass(key);
            if (cursor != null && cursor.moveToFirst()) {
                if (action == 2) {
                    PluginStore.setLastStart(service.getBaseContext(), cursor, System.currentTimeMillis() / 1000);
                }
                service.startServiceFromCursor(cursor, syncId, action);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
