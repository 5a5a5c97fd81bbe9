/*
 * Runs the Twitter OAuth flow. onCreate starts an OAuthLaunchTask, and the result for request code
 * 100 either passes the oauth_verifier to an AccessTokenTask or records failure, clearing
 * twitter_requested and showing a toast. onAuthorized sets twitter_enabled and shows a success
 * toast.
 */
package com.elrilor.garrivan.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.garrivan.wallpaper.R;

public class TwitterAuthorizeActivity extends Activity {
	
	long requestTime;
	
	TwitterClient twitter;
	
	public TwitterAuthorizeActivity()
	{
		twitter = new TwitterClient();
	}
	
    final void onAuthorized() {
    	SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("twitter_enabled", true);
    	editor.commit();
    	Toast.makeText(this, R.string.twitter_oauth_success, Toast.LENGTH_LONG).show();
    }
    
    final void onAuthorizeFailed() {
    	SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("twitter_requested", false);
    	editor.commit();
    	Toast.makeText(this, R.string.twitter_oauth_failure, Toast.LENGTH_LONG).show();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			// Result code 1 returns early without finishing, so the activity stays open while the
			// access token task runs. Codes 2 to 4, a cancelled result or missing data mark
			// failure and finish. Any other code, such as the -1 default, finishes without marking
			// failure.
			if (resultCode == RESULT_OK && data != null) {
				int result = data.getIntExtra("com.elrilor.garrivan.oauth.code", -1);
				Bundle b = data.getBundleExtra(
						"com.elrilor.garrivan.oauth.value");
				switch (result) {
				case 1: // oauth token
					String verifier = b.getString("oauth_verifier");
					AccessTokenTask task = new AccessTokenTask(this);
					task.execute(verifier);
					return;
				case 2:
					onAuthorizeFailed();
					break;
				case 3:
					onAuthorizeFailed();
					break;
				case 4:
					onAuthorizeFailed();
					break;
				}
			} else {
				onAuthorizeFailed();
			}
			finish();
		}
	}

	/**
	 * Back is ignored, so this activity closes only through its finish calls.
	 */
	@Override
	public void onBackPressed() {
		// Do nothing.
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter);
        OAuthLaunchTask task = new OAuthLaunchTask(this);
        task.execute();
	}
}
