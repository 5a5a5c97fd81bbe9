/*
 * Background service that carries out the Twitter commands sent by the interstitial. Each start
 * hands its intent and startId to a PostServiceTask. handleCommand decodes the command, the tweet
 * id and the extras, lazily loads a TwitterClient that it caches in twitter, and returns the
 * string resource for a result message, or -1 when there is none.
 */
package com.elrilor.garrivan.twitter;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.garrivan.wallpaper.R;

public class PostService extends Service implements PostServiceTask.Command {
    
    public static final String EXTRA_CMD = "com.elrilor.garrivan.twitter.cmd";
    public static final String EXTRA_GID = "com.elrilor.garrivan.twitter.id";
    public static final String EXTRA_COMMENT = "com.elrilor.garrivan.twitter.comment";
    public static final String EXTRA_FAV = "com.elrilor.garrivan.twitter.fav";
    public static final String EXTRA_FOLLOW = "com.elrilor.garrivan.twitter.follow";
    
    public static final String EXTRA_FOLLOW_USER = "com.elrilor.garrivan.twitter.followuser";
    
    /**
     * POST_CMD and POST_RETWEET share the value 1, so a command sent as POST_CMD is handled as a
     * retweet.
     */
    public static final int POST_CMD = 0x01;
    public static final int POST_RETWEET = 0x01;
    
    public static final int POST_COMMENT = 0x02;
    
    public static final int POST_FAV = 0x03;
    
    public static final int POST_FOLLOW_GARRIVAN = 0x04;
    
    private TwitterClient twitter;
    
    public PostService() {
        
    }

    /**
     * Returns -1 when the command is missing or when a non-follow command has tweet id 0; a follow
     * command needs no tweet id.
     */
    public final Integer handleCommand(Intent intent)
    {
        int cmd = intent.getIntExtra(EXTRA_CMD, 0);
        long tweetId = intent.getLongExtra(EXTRA_GID, 0L);
        
        Log.d("TW", "Got EXTRA_CMD0 " + cmd);

        if (cmd == 0 || (tweetId == 0l && cmd != POST_FOLLOW_GARRIVAN)) {
            return -1;
        }
        
        Log.d("TW", "Got EXTRA_CMD1 " + cmd);

        // The client is loaded once and reused. If loading yields null, the authorization failure
        // message is returned and the next call tries again.
        if (twitter == null) {
            twitter = TwitterService.loadTwitter(this);
            if (twitter == null) {
                return R.string.post_twitter_fail_auth;
            }       
        }
        
        Log.d("TW", "Got EXTRA_CMD2 " + cmd);
        
        Integer messageId = -1;
        
        boolean fav;
        switch (cmd) {
            case POST_RETWEET:
                messageId = twitter.retweet(tweetId) == null ? R.string.post_twitter_retweet_fail : R.string.post_twitter_retweet_done;
                break;
            case POST_COMMENT:
                String comment = intent.getStringExtra(EXTRA_COMMENT);
                messageId = twitter.postStatus(comment) == null ? R.string.post_twitter_reply_fail : R.string.post_twitter_reply_done;
                break;
            // Favourite and follow produce no message, so messageId stays -1 for them.
            case POST_FAV:
                fav = intent.getBooleanExtra(EXTRA_FAV, false);
                twitter.setFavorite(tweetId, fav);
                break;
            case POST_FOLLOW_GARRIVAN:
                // Set garrivan as follower.
                fav = intent.getBooleanExtra(EXTRA_FOLLOW, false);
                String garrivan = intent.getStringExtra(EXTRA_FOLLOW_USER);
                Log.d("TW", "Got POST_FOLLOW_GARRIVAN " + garrivan);
                if (!twitter.setFriendship(garrivan, fav)) {
                    Log.d("TW", "FAILED POST_FOLLOW_GARRIVAN ");
                    SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                    boolean prefState = settings.getBoolean("follow_garrivan", false);
                    // After a failure the stored preference is flipped only if it matches the
                    // requested value. A failed follow with follow_garrivan true writes false
                    // back, while a preference that differs is left alone.
                    if (prefState == fav) {
                        // Failed with the same setting.
                        Log.d("TW", "FAILED POST_FOLLOW_GARRIVAN reverting value ");
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("follow_garrivan", !fav);
                        editor.commit();
                    } else {
                        Log.d("TW", "FAILED POST_FOLLOW_GARRIVAN Skipping reverting value ");
                    }
                }
                break;
        }
        return messageId;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("TW", "PostService onStartCommand");

        PostServiceTask task = new PostServiceTask(this, startId);
        task.execute(intent);
        // With START_NOT_STICKY, a service killed while idle is not recreated just to run again.
        return START_NOT_STICKY;
    }
}
