package com.elrilor.garrivan.common;

import android.content.Context;
import android.util.Log;

/**
 * Usage events: a setting changed (1 stream speed) or a bubble was opened (10) or removed (11).
 * No backend receives them anywhere in the app: an event is logged, nothing more.
 */
public class SdkClient {

    public SdkClient(Context context) {
    }

    public void sendSetting(int type, String value) {
        Log.d("SdkClient", "usage event " + type + " " + value);
    }

    /** Nothing is held open. */
    public void close() {
    }
}
