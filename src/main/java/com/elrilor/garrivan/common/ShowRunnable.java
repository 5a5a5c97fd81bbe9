/*
 * Builds the intent that shows the message. It prefers the view's native intent and falls back to
 * the one stored under the "view" extra. If either exists, it records the show and starts that
 * activity.
 */
package com.elrilor.garrivan.common;

import android.app.Activity;
import android.content.Intent;
import com.elrilor.garrivanSdk.BubbleMessage;

class ShowRunnable implements Runnable {
    final ShowClickListener source;

    ShowRunnable(ShowClickListener source) {
        this.source = source;
    }

    @Override
    public void run() {
        Activity activity = (Activity) source.view.getContext();

        Intent intent = source.view.createNativeIntent(activity);
        if (intent == null) {
            intent = BubbleMessage.getIntentFromExtra("view", source.view.messageIntent);
        }

        if (intent != null) {
            source.view.recordShown();
            activity.startActivity(intent);
        }
    }
}
