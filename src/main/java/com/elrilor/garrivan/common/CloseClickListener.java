/*
 * Click handler that finishes the hosting Activity. The view's context must be an Activity.
 */
package com.elrilor.garrivan.common;

import android.app.Activity;
import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final InterstitialView view;

	CloseClickListener(InterstitialView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		((Activity) view.getContext()).finish();
	}
}
