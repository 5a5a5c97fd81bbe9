/*
 * Finishes OAuth sign-in in the background. The verifier passed to execute is exchanged for an
 * access token through the activity's shared twitter client, and the token and secret are
 * committed to the private "settings" preferences under the two keys that TwitterService reads
 * back. On the main thread, onPostExecute tells the activity whether this worked and then closes
 * it in every case. The task reads and changes the activity's client, so the activity must have
 * set that client before execute.
 */
package com.elrilor.garrivan.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/** Request the user's Twitter access token in a background thread. */
class AccessTokenTask extends AsyncTask<String, Void, Boolean> {

    final TwitterAuthorizeActivity activity;

    AccessTokenTask(TwitterAuthorizeActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(String ... codes) {
        // Use the oauth_verifier to get an access token.
        try {
            // codes[0] holds the verifier; calling execute with no argument throws here, and the
            // generic catch below turns that into a false result.
            String pin = codes[0];
            if (!TextUtils.isEmpty(pin)) {
                AccessToken accessToken = activity.twitter.fetchAccessToken(pin);
                if (accessToken != null) {
                    activity.twitter.setAccessToken(accessToken);
                    String token = activity.twitter.getAccessToken();
                    String secret = activity.twitter.getAccessTokenSecret();
                    // An empty token or secret is not stored and counts as failure, matching
                    // TwitterService.loadTwitter, which treats empty values as absent.
                    if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
                        SharedPreferences.Editor editor = activity.getSharedPreferences(
                                "settings", Context.MODE_PRIVATE).edit();
                        editor.putString("twitter_oauth_access_token", token);
                        editor.putString("twitter_oauth_access_token_secret", secret);
                        // commit writes synchronously on this worker thread, so the pair is stored
                        // before onPostExecute runs.
                        editor.commit();
                        return true;
                    }
                }
            }
        } catch (TwitterException e) {
            Log.e("WP", "Error retrieving oauth access token.");
            try {
                throw new TwitterAuthException(e);
            } catch (TwitterAuthException e1) {
            }
        } catch (Exception e) {
            Log.e("WP", "Error retrieving oauth access token.");
            try {
                throw new TwitterAuthException(e);
            } catch (TwitterAuthException e1) {
            }
        }
        // Reached on an empty verifier, a null token, an empty pair or any caught exception.
        return false;
    }

    protected void onPostExecute(Boolean result) {
        if (result) {
            activity.onAuthorized();
        } else {
            activity.onAuthorizeFailed();
        }
        activity.finish();
    }
}
