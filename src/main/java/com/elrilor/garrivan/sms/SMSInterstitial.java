/*
 * Hosts the SMS interstitial view for one event. onCreate binds the event intent that the caller
 * passed as an extra, and a touch outside the view closes the popup. Any activity started from
 * here first reports the event through GarrivanProvider, then closes the interstitial and launches
 * in a new task.
 */
package com.elrilor.garrivan.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.garrivan.wallpaper.R;
import com.elrilor.garrivanSdk.GarrivanProvider;

public class SMSInterstitial extends Activity {
	
	InterstitialView interstitialView;
	
	Intent eventIntent;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_interstitial);
        // The wallpaper always sends this extra; without it bindEvent throws a NullPointerException.
        eventIntent = getIntent().getParcelableExtra("com.elrilor.garrivan.event_intent");
        interstitialView = (InterstitialView) findViewById(R.id.sms_interstitial);
        interstitialView.bindEvent(eventIntent);
    }
    
    @Override
    protected void onStop() {
    	interstitialView.release();
    	// The interstitial is finished whenever it stops, after the view is released, so it never
    	// comes back from the background.
    	finish();
    	super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	int x = (int) event.getX();
    	int y = (int) event.getY();
    	// A touch whose point falls outside the view's edges on either axis dismisses the popup.
    	if ((y < interstitialView.getTop() || y > interstitialView.getBottom())
    			|| (x < interstitialView.getLeft() || x > interstitialView.getRight())) {
    		finish();
    	}
    	return super.onTouchEvent(event);
    }
    
    @Override
	public void startActivity(Intent intent) {
		GarrivanProvider.sendPluginAction(this, eventIntent);
		finish();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		super.startActivity(intent);
	}
}
