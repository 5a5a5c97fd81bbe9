/*
 * Reacts to any action by posting a CommentHideRunnable to the view, so hiding the reply field
 * runs on the view's thread.
 */
package com.elrilor.garrivan.twitter;

import com.elrilor.garrivan.common.Action;
import com.elrilor.garrivan.common.ActionListener;

class CommentHideListener implements ActionListener {
    final InterstitialView view;

    CommentHideListener(InterstitialView view) {
        this.view = view;
    }

    @Override
    public void onAction(Action action) {
        view.post(new CommentHideRunnable(this));
    }
}
