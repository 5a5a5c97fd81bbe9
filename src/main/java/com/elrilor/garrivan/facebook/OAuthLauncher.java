/*
 * Starts the OAuth activity for Facebook sign-in from the given FacebookAct. It passes the dialog
 * URL, built by FacebookService.baseUrl with SIGN_IN_KEY, and a request key as extras. The
 * activity is kept out of recents, and its result returns to the FacebookAct under request code
 * 100.
 */
package com.elrilor.garrivan.facebook;

import android.content.Intent;

import com.elrilor.garrivan.oauth.OAuthAct;

class OAuthLauncher implements Runnable
{
    final FacebookAct activity;
    
    OAuthLauncher(FacebookAct activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        final String url = FacebookService.baseUrl(FacebookService.SIGN_IN_KEY, "https://m.facebook.com/dialog/oauth?display=touch&client_id=YOUR_FACEBOOK_APP_ID&scope=read_stream,publish_stream,offline_access&type=user_agent&redirect_uri=fbconnect%3A%2F%2Fsuccess");
        final String key = "facebook_requested";
        
        Intent oauth = new Intent(activity, OAuthAct.class);
        oauth.putExtra("com.elrilor.garrivan.oauth.url", url);
        oauth.putExtra("com.elrilor.garrivan.oauth.request_key", key);
        
        oauth.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        
        activity.startActivityForResult(oauth, 100);
    }
}
