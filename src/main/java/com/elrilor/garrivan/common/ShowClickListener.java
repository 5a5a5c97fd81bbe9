/*
 * Posts a ShowRunnable so the show step runs later from the view's message queue, not inside the
 * click.
 */
package com.elrilor.garrivan.common;

import android.view.View;

class ShowClickListener implements View.OnClickListener {
    final InterstitialView view;

    ShowClickListener(InterstitialView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.post(new ShowRunnable(this));
    }
}
