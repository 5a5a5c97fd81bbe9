/*
 * Sign-in screen for the Facebook plugin: it shows a dialog view, posts an OAuthLauncher on it two
 * seconds later, and ignores Back. The result for request code 100 decides the outcome. On success
 * it stores the returned access token in the preferences file FacebookService reads, sets
 * facebook_enabled in the settings file and shows a success toast. A failure code or a non-OK
 * result clears facebook_requested there and shows a failure toast. In both cases the screen then
 * closes.
 */
package com.elrilor.garrivan.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.garrivan.wallpaper.R;
import com.elrilor.garrivan.common.DialogView;

public class FacebookAct extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//create the view
		setContentView(R.layout.facebook);
		// The launcher is posted on this view with a 2000 ms delay, so it runs on the main thread
		// two seconds after onCreate.
		DialogView dialogView = (DialogView)this.findViewById(R.id.dialogview);
		
		//start the auth launcher after a delay
		dialogView.postDelayed(new OAuthLauncher(this), 2000);
	}
	
	/**
	 * Left empty so Back cannot close the screen; in this class it finishes only in
	 * onActivityResult.
	 */
	@Override
    public void onBackPressed() {
		//disable back button
	}
	
	private void onAuthSuccess(){
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("facebook_enabled", true);
		editor.commit();
		Toast.makeText(this, R.string.facebook_oauth_success, Toast.LENGTH_LONG).show();
	}
	
	private void saveAccessToken(String accessToken){
		// A null or empty token is not written, but onAuthSuccess still runs afterwards.
		if(!TextUtils.isEmpty(accessToken)){
			SharedPreferences settings = getSharedPreferences(FacebookService.FACEBOOK_PREFS_ID, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(FacebookService.ACCESS_TOKEN_PREF_KEY, accessToken);
			editor.commit();
		}
	}
	
	private void onAuthFailure(){
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("facebook_requested", false);
		editor.commit();

		Toast.makeText(this, R.string.facebook_oauth_failure, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results with any other request code leave the screen open.
		if(requestCode == 100){

			if(resultCode == RESULT_OK){
				// Code 1 means success and codes 2 to 4 mean failure; an absent code reads as -1
				// and, like any other value, changes nothing and shows no toast, but the screen
				// still finishes.
				int oauthCode = data.getIntExtra("com.elrilor.garrivan.oauth.code", -1);
				Bundle oauthValue = data.getBundleExtra("com.elrilor.garrivan.oauth.value");
				switch(oauthCode){
				case 1:
					saveAccessToken(oauthValue.getString(FacebookService.ACCESS_TOKEN_PREF_KEY));
					onAuthSuccess();
					break;
				case 2:
					onAuthFailure();
					break;
				case 3:
					onAuthFailure();
					break;
				case 4:
					onAuthFailure();
					break;
				}
			}else{
				onAuthFailure();
			}

			// Reached for every result under code 100, whether it succeeded or not.
			finish();
		}
	}
}
