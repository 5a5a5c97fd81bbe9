package com.elrilor.garrivan.common;

import android.content.Context;
import android.util.Log;

/**
 * Usage events: a setting changed (1 stream speed), a bubble was opened (10) or removed (11), a
 * popup was shown or its provider tapped (12) or a popup feature used (14 with the feature code).
 * No backend receives them anywhere in the app: an event is logged, nothing more.
 */
public class SdkClient {

    public SdkClient(Context context) {
    }

    public void sendSetting(int type, Object value) {
        Log.d("SdkClient", "usage event " + type + " " + value);
    }

    /** Nothing is held open. */
    public void close() {
    }
}
