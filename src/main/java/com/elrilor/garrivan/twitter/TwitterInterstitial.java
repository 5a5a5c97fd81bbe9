/*
 * Hosts the Twitter interstitial view for the event intent passed as an extra. It closes on any
 * touch outside the view, when it stops, or after launching another activity in a new task.
 */
package com.elrilor.garrivan.twitter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;

import com.garrivan.wallpaper.R;
import com.garrivan.wallpaper.GarrivanUtils;

public class TwitterInterstitial extends Activity {
	
	InterstitialView view;
	
	Intent eventIntent;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_interstitial);
        eventIntent = getIntent().getParcelableExtra("com.elrilor.garrivan.event_intent");
        view = (InterstitialView) findViewById(R.id.tw_interstitial);
        view.bindEvent(eventIntent);
    }
    
    @Override
    protected void onStop() {
    	view.release();
    	// The finish call is skipped when a finish is already under way.
    	if (!isFinishing()) {
    		finish();
    	}
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// Raw screen coordinates are compared with the view's on-screen rectangle, so the test
    	// does not depend on window offsets.
    	Rect bounds = GarrivanUtils.getViewScreenRect(view);
    	if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
    		finish();
    	}
    	return super.onTouchEvent(event);
    }

	@Override
	public void startActivity(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		super.startActivity(intent);
		finish();
	}
}
