/*
 * Reacts to any action by posting a CommentFocusRunnable to the view, so the reply field is
 * prepared on the view's thread after work already queued there.
 */
package com.elrilor.garrivan.twitter;

import android.widget.EditText;

import com.elrilor.garrivan.common.Action;
import com.elrilor.garrivan.common.ActionListener;

class CommentFocusListener implements ActionListener {
    final InterstitialView view;
    final EditText editText;

    CommentFocusListener(InterstitialView view, EditText editText) {
        this.view = view;
        this.editText = editText;
    }

    @Override
    public void onAction(Action action) {
        view.post(new CommentFocusRunnable(this));
    }
}
