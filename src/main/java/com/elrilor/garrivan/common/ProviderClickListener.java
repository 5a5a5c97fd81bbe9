/*
 * On click, reports setting 12 to the tracker, with the provider extra read from the message
 * intent. It then passes the intent to GarrivanProvider.sendPluginAction and finishes the hosting
 * Activity.
 */
package com.elrilor.garrivan.common;

import android.app.Activity;
import android.view.View;
import com.elrilor.garrivanSdk.GarrivanProvider;

class ProviderClickListener implements View.OnClickListener {
	final InterstitialView view;

	ProviderClickListener(InterstitialView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		String providerKey = view.messageIntent.getStringExtra("com.elrilor.garrivan.provider");

		view.getTracker().sendSetting(12, providerKey);

		GarrivanProvider.sendPluginAction(view.getContext(), view.messageIntent);
		((Activity) view.getContext()).finish();
	}
}
