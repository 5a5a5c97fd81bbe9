/*
 * Starts OAuth sign-in off the main thread. It records the request time on the activity, asks the
 * shared client for an authorization URL with the custom callback, and waits until at least two
 * seconds have passed since the request began. It then launches OAuthAct for a result with request
 * code 100, passing the URL and the "twitter_requested" preference key as extras. Only failure is
 * handled on return; after success the activity stays open to wait for the result.
 */
package com.elrilor.garrivan.twitter;

import android.content.Intent;
import android.os.AsyncTask;

import com.elrilor.garrivan.oauth.OAuthAct;

/** Fetches the authorization URL and launches the OAuth activity, in a background thread. */
class OAuthLaunchTask extends AsyncTask<Void, Void, Boolean> {

    final TwitterAuthorizeActivity activity;

    OAuthLaunchTask(TwitterAuthorizeActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voidArgs) {
        try {
            // Start twitter authorization process.
            activity.requestTime = System.currentTimeMillis();
            String url = activity.twitter.getAuthorizationUrl(
                    "x-oauthflow-twitter://callback");
            // Example: if fetching the URL takes 500 ms, waitTime is 2000 - 500 = 1500 ms; after
            // 2000 ms or more, nothing is waited.
            long waitTime = 2000L - (System.currentTimeMillis() - activity.requestTime);
            if (waitTime > 0) {
                Thread.sleep(waitTime);
            }

            Intent intent = new Intent(activity, OAuthAct.class);
            intent.putExtra("com.elrilor.garrivan.oauth.url", url);
            intent.putExtra("com.elrilor.garrivan.oauth.request_key", "twitter_requested");
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivityForResult(intent, 100);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    protected void onPostExecute(Boolean result) {
        if (!result) {
            activity.onAuthorizeFailed();
            activity.finish();
        }
    }
}
