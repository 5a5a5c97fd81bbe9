/*
 * Holds one timeline entry and converts it to a JSONObject. The keys it writes, including "id" for
 * tweetId and "fav" for favorited, are the ones TwitterClient.parseTweet reads back.
 */
package com.elrilor.garrivan.twitter;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Tweet {
    final TwitterClient client;
    public String fromName;
    public String fromId;
    public String tweetId;
    public String text;
    public long time;
    public String url;
    public String pictureUrl;
    public long recId;
    public boolean favorited;
    public String screenName;

    public Tweet(TwitterClient c) {
        client = c;
    }

    /**
     * Returns null rather than a partly filled object if any put throws JSONException.
     */
    public JSONObject toJson() {
        JSONObject msg = new JSONObject();
        try {
            msg.put("fromName", fromName);
            msg.put("fromId", fromId);
            msg.put("id", tweetId);

            msg.put("text", text);
            msg.put("time", time);
            msg.put("url", url);

            msg.put("pictureUrl", pictureUrl);
            msg.put("fav", favorited);
            msg.put("recId", recId);

            msg.put("screenName", screenName);
        } catch (JSONException e) {
            msg = null;
            Log.d("WP", "JSON Twitter throw " + e.getMessage());
        }
        return msg;
    }
}
