package com.garrivan.wallpaper;

import android.database.Cursor;

import com.elrilor.garrivan.storage.PluginStore;

/**
 * A known event provider and the rows (bit i = row i) its bubbles may use.
 */
class PromptRecord {
    String key;
    int mask;

    PromptRecord(GarrivanService service, String key) {
        this.key = key;
    }

    /**
     * Reads the provider's row choice: 0 any row (mask 0, see updateProviderFlags), else row n.
     */
    void loadMask(PluginStore store) {
        mask = 0;
        Cursor cursor = null;
        try {
            cursor = store.queryByClass(key);
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(7) > 0) {
                mask = 1 << (cursor.getInt(7) - 1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
