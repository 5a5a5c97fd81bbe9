package com.elrilor.garrivan.twitter;

import android.view.View;

/**
 * Opens the reply field; holds no other state.
 */
class ReplyClickListener implements View.OnClickListener {
    final InterstitialView view;

    ReplyClickListener(InterstitialView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.enterCommentMode();
    }
}
