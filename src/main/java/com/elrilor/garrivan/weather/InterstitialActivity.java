package com.elrilor.garrivan.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garrivan.wallpaper.R;

/**
 * Shows the weather of a tapped weather bubble; the bubble's message intent comes in the
 * "event_intent" extra.
 */
public class InterstitialActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_interstitial);
		Intent eventIntent = getIntent().getParcelableExtra("com.elrilor.garrivan.event_intent");
		((InterstitialView) findViewById(R.id.weather_interstitial)).setWeatherIntent(eventIntent);
	}
}
