/*
 * Wraps a twitter4j Twitter instance that is built with consumer credentials and no access token.
 * The OAuth flow goes through getAuthorizationUrl and then fetchAccessToken(verifier) on the same
 * client. Otherwise a stored token pair is installed with setAccessTokenPair before any timeline
 * or status call. fetchHomeTimeline turns statuses into Tweet objects, and parseTweet rebuilds a
 * Tweet from the JSON written by Tweet.toJson. Write calls (retweet, setFavorite, postStatus)
 * catch TwitterException and return null.
 */
package com.elrilor.garrivan.twitter;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterClient {
    private Twitter twitter;
    
    public TwitterClient() {
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey("YOUR_CONSUMER_KEY");
        cb.setOAuthConsumerSecret("YOUR_CONSUMER_SECRET");
        cb.setOAuthAccessToken(null);
        cb.setOAuthAccessTokenSecret(null);
        
        Configuration conf = cb.build();
        twitter = new TwitterFactory(conf).getInstance();
    }
    
    /**
     * Returns null if any expected key is missing, because JSONObject.get and getLong throw
     * JSONException in that case.
     */
    public Tweet parseTweet(JSONObject msg) {
        Tweet t = null;
        try {
            t = new Tweet(this);
            t.fromName = (String) msg.get("fromName");
            t.fromId = (String) msg.get("fromId");
            t.tweetId = (String) msg.get("id");
            t.text = (String) msg.get("text");
            t.time = msg.getLong("time");
            t.url = (String) msg.get("url");
            t.pictureUrl = (String) msg.get("pictureUrl");
            t.favorited = msg.getBoolean("fav");
            t.recId = msg.getLong("recId");
            t.screenName = (String) msg.get("screenName");
        } catch (JSONException e) {
            Log.d("WP", "JSON from Twitter throw " + e.getMessage());
            t = null;
        }
        return t;
    }
    
    /**
     * Fetches the first page of the home timeline, 25 statuses. If that runs out of memory it
     * retries with 12, and after a second OutOfMemoryError it returns an empty list. A
     * TwitterException is passed on to the caller.
     */
    public ArrayList fetchHomeTimeline() throws TwitterException {
        ArrayList<Tweet> tweets = new ArrayList<Tweet>();
        ResponseList list;

        Paging paging = new Paging(1, 25);
        
        try {
            list = twitter.getHomeTimeline(paging);
        } catch (OutOfMemoryError oe) {
            paging = new Paging(1, 12);
            try {
                list = twitter.getHomeTimeline(paging);
            } catch (OutOfMemoryError onemore) {
                // give up
                return tweets;
            }
        }
        
        for (Status status : (java.util.List<Status>) list) {
            Tweet t = new Tweet(this);

            User user = status.getUser();

            t.tweetId = String.valueOf(status.getId());
            t.fromName = user.getName();
            t.fromId = String.valueOf(user.getId());
            t.text = status.getText();
            t.time = status.getCreatedAt().getTime();
            // The url points at the author's profile, built from the screen name, not at the
            // status itself.
            t.url = "http://twitter.com/" + user.getScreenName();
            t.favorited = status.isFavorited();
            t.screenName = user.getScreenName();
            t.pictureUrl = user.getProfileImageURL().toExternalForm();
            
            tweets.add(t);
        }

        return tweets;
    }

    /**
     * Returns the new retweet status, or null if the request threw TwitterException.
     */
    public Status retweet(long twitterId) {
        Status s = null;
        try {
            s = twitter.retweetStatus(twitterId);
        } catch (TwitterException e) {
        }
        return s;
    }

    /**
     * isFavorite is the current state, so this toggles it: true removes the favorite and false
     * adds it. Returns null on a TwitterException.
     */
    public Status setFavorite(long twitterId, boolean isFavorite) {
        Status s = null;
        try {
            if (isFavorite) {
                s = twitter.destroyFavorite(twitterId);
            } else {
                s = twitter.createFavorite(twitterId);
            }
        } catch (TwitterException e) {
        }
        return s;
    }

    public Status postStatus(String text) {
        Status s = null;
        try {
            s = twitter.updateStatus(text);
        } catch (TwitterException e) {
        }
        return s;
    }

    /**
     * Installing the token here lets a saved pair authorize the client without repeating the OAuth
     * flow.
     */
    public void setAccessTokenPair(String token, String secret) {
        AccessToken a = new AccessToken(token, secret);
        twitter.setOAuthAccessToken(a);
    }
    public void setAccessToken(AccessToken a) {
        twitter.setOAuthAccessToken(a);
    }

    /**
     * follow true follows and false unfollows. Returns true whenever no TwitterException is thrown,
     * even if the returned user is null.
     */
    public boolean setFriendship(String screenName, boolean follow) {
        boolean ret = false;
        try {
            if (follow) {
                User user = twitter.createFriendship(screenName);
                if (user != null) {
                    Log.d("WP", "createFriendship got user " + user.getName());
                } else {
                    Log.d("WP", "createFriendship got null ");
                }
            } else {
                User user = twitter.destroyFriendship(screenName);
                if (user != null) {
                    Log.d("WP", "destroyFriendship got user " + user.getName());
                } else {
                    Log.d("WP", "destroyFriendship got null ");
                }
            }
            ret = true;
        } catch (TwitterException e) {
            Log.d("WP", "addRemoveFriendship throw " + e.getErrorMessage());
        }
        return ret;
    }

    
    /**
     * Requests an OAuth request token for the callback and returns its authentication URL. Adding
     * force_login=true asks the service for a login prompt even if a session exists. The request
     * token stays inside the twitter4j instance, so fetchAccessToken must be called on this same
     * client.
     */
    public String getAuthorizationUrl(String callbackUrl) throws TwitterAuthException {
        try {
            RequestToken requestToken = twitter.getOAuthRequestToken(callbackUrl);
            return requestToken.getAuthenticationURL() + "&force_login=true";
        } catch (TwitterException e) {
            Log.e("WP", "Error retrieving oauth request token.");
            throw new TwitterAuthException(e);
        }    
    }
    
    public boolean isAuthorized() {
        return twitter.getAuthorization().isEnabled();
    }
    
    /**
     * Any failure, including the case where no token is available, is rethrown as
     * TwitterAuthException.
     */
    public String getAccessToken() throws TwitterAuthException {
        try {
            return twitter.getOAuthAccessToken().getToken();
        } catch (Exception e) {
            Log.e("WP", "Error getOAuthAccessToken.");
            throw new TwitterAuthException(e);
        }
    }
    
    /**
     * Exchanges the verifier from the callback for an access token, using the request token
     * obtained earlier by getAuthorizationUrl.
     */
    public AccessToken fetchAccessToken(String verifierToken) throws TwitterException {
        return twitter.getOAuthAccessToken(verifierToken);
    }

    public String getAccessTokenSecret() throws TwitterAuthException {
        try {
            return twitter.getOAuthAccessToken().getTokenSecret();
        } catch (Exception e) {
            throw new TwitterAuthException(e);
        }
    }
}
