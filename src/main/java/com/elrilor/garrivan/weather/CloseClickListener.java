/*
 * Finishes the activity that hosts the held view on any click; the view's context must be an
 * Activity.
 */
package com.elrilor.garrivan.weather;

import android.app.Activity;
import android.view.View;

class CloseClickListener implements View.OnClickListener {

	final InterstitialView view;

	CloseClickListener (final InterstitialView view) {
		this.view = view;
	}
	public void onClick(final View v) {
		((Activity)view.getContext()).finish();
	}

}
