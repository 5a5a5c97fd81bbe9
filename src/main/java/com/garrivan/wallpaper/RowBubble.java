package com.garrivan.wallpaper;

import android.graphics.Bitmap;

/**
 * A bubble on a row: its event drawn in a bitmap, moving left.
 */
class RowBubble {
    final GarrivanService service;
    EventInfo info;
    /** Replaces info when the bubble goes round again */
    EventInfo pendingInfo;
    /** Done with: reported to its plugin, not shown again */
    boolean notified;
    Page page;
    Bitmap bitmap;
    float x;
    /** Offset from the row while it is dragged */
    float y;

    RowBubble(GarrivanService service) {
        this.service = service;
    }

    EventInfo getInfo() {
        return pendingInfo != null ? pendingInfo : info;
    }

    void reset() {
        if (service.engine != null && service.engine.touched == this) {
            service.engine.touched = null;
        }
        if (bitmap != null) {
            service.recycleBitmap(bitmap);
        }
        bitmap = null;
        info = null;
        pendingInfo = null;
        notified = false;
        page = null;
        y = 0;
    }
}
