package com.elrilor.garrivan.twitter;

import android.view.View;

/**
 * Comment button handler: sends a retweet, then logs the event.
 */
class CommentClickListener implements View.OnClickListener {
    final InterstitialView view;

    CommentClickListener(InterstitialView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendRetweet();
        view.getTracker().sendSetting(14, 61);
    }
}
