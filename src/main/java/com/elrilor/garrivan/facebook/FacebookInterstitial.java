/*
 * Popup activity that shows an InterstitialView bound to the intent passed in the event_intent
 * extra. It closes itself on a touch outside that view's screen bounds and whenever it stops. It
 * also closes right after it launches any activity, which it sends into a new task.
 */
package com.elrilor.garrivan.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;

import com.garrivan.wallpaper.R;
import com.garrivan.wallpaper.GarrivanUtils;

public class FacebookInterstitial extends Activity {
	InterstitialView interstitialView; 
	Intent eventIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_interstitial);
		
		// This is the intent handed to the view; it is whatever the launching bubble put under
		// this extra.
		eventIntent = getIntent().getParcelableExtra("com.elrilor.garrivan.event_intent");
		
		interstitialView = (InterstitialView) findViewById(R.id.fb_interstitial);
		interstitialView.bindEvent(eventIntent);
	}
	
	@Override
	protected void onStop() {
		interstitialView.release();
		// Finishing on stop means the popup never comes back once it leaves the screen; the check
		// avoids a second finish call.
		if(!isFinishing()){
			finish();
		}
		super.onStop();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Rect bounds = GarrivanUtils.getViewScreenRect(interstitialView);
		// Raw coordinates are screen-based, matching the screen rect computed for the view.
		if(!bounds.contains((int)event.getRawX(), (int)event.getRawY())){
			finish();
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void startActivity(Intent intent) {
        // Every activity launched from here starts in a new task, and the popup finishes right
        // after it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		
		super.startActivity(intent);
		finish();
	}
}
