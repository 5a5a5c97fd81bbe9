package com.elrilor.garrivan.twitter;

import android.view.View;

/**
 * Retweet button handler: sends a retweet, then logs the event.
 */
class RetweetClickListener implements View.OnClickListener {
    final InterstitialView view;

    RetweetClickListener(InterstitialView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendRetweet();
        view.getTracker().sendSetting(14, 61);
    }
}
