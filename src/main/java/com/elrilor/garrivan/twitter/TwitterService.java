/*
 * Runs the Twitter plugin. It fetches the home timeline, looks up each sender's level in
 * FriendDatabase, turns the tweets that shouldDisplay accepts into bubbles, and keeps held-back
 * tweets in a queue stored as a JSON array in the plugin data. runBackgroundTask gets null from
 * onPluginStart or a queued tweet from showNextMessage, and isAccepted treats null as a fetch
 * request and a Tweet as one to show. The bubble callbacks parse the friend record id from the
 * bubble's tag, update counters, and then offer that friend's next queued tweet or schedule
 * shutdown.
 */
package com.elrilor.garrivan.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.garrivan.wallpaper.GarrivanUtils;
import com.garrivan.wallpaper.HttpFetcher;
import com.garrivan.wallpaper.R;
import com.elrilor.garrivanSdk.BubbleMessage;
import com.elrilor.garrivanSdk.PluginService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

import twitter4j.TwitterException;

public class TwitterService extends PluginService {

    /**
     * Assigned only in isAccepted when the client lacks authorization; getAccessToken reads it, so
     * that method must not run before the assignment or it dereferences null.
     */
    private SharedPreferences preferences;
    /**
     * One client per service instance, given the stored token pair the first time isAccepted finds
     * it unauthorized.
     */
    private TwitterClient twitter = new TwitterClient();
    /**
     * Badge overlaid on each sender picture in buildMessage; loaded in onPluginReady and null
     * before that.
     */
    private Drawable badgeIcon;

    /** Number of times that a user must see a message before it disappears. */
    private int messageViews = 5;
    /**
     * Pending tweets kept for later display. Null means not yet loaded; getMessageQueue fills
     * it from plugin data on first use.
     */
    private ConcurrentLinkedQueue messages;
    /**
     * Read from the DEBUG preference in applyPreferences; every Log.d call in this class is behind
     * it.
     */
    private boolean debugLogging;

    public TwitterService() {
        super(R.drawable.twitter_icon, 0);
    }

    /**
     * Builds a separate client from the stored pair for callers outside the service; returns null
     * when either value is missing or empty, which includes the empty strings clearCredentials
     * writes.
     */
    public static TwitterClient loadTwitter(Context context) {
        final TwitterClient twitter = new TwitterClient();
        if (!twitter.isAuthorized()) {
            final SharedPreferences preferences = context.getSharedPreferences("settings",
                    Context.MODE_PRIVATE);
            final String token = preferences.getString("twitter_oauth_access_token", null);
            final String secret = preferences.getString("twitter_oauth_access_token_secret", null);
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
                twitter.setAccessTokenPair(token, secret);
            } else {
                return null;
            }
        }
        return twitter;
    }

    public static BubbleMessage createSetupMessage(Resources resources, String sourceKey) {
        // The last argument is the current time plus 3,600,000 ms, one hour.
        final BubbleMessage message = new BubbleMessage("Set up Twitter", sourceKey, null, null, null, null,
                System.currentTimeMillis() + 3600000L);
        // The cast requires ic_twitter to resolve to a bitmap drawable; any other drawable type
        // throws ClassCastException.
        final BitmapDrawable drawable = (BitmapDrawable) resources.getDrawable(R.drawable.ic_twitter);
        message.setIcon(drawable.getBitmap());
        message.setWrappedLine1("Tap to enable your Twitter Stream");
        return message;
    }

    /**
     * Called from the bubble callbacks with the friend record of the bubble that ended. The first
     * queued tweet from that friend is checked again with addToQueue false, so a refusal does not
     * queue it a second time. A tweet that passes leaves the queue, which is saved, and goes to
     * runBackgroundTask. No match or a refusal leads to scheduleShutdown, and a refused tweet
     * stays queued.
     */
    private void showNextMessage(long recId) {
        Tweet tweet = findMessage(recId);
        if (tweet != null) {
            int level = FriendDatabase.getLevel(getBaseContext(), recId);
            if (debugLogging) {
                Log.d("WP", "Twitter addNextMessage");
            }
            if (shouldDisplay(tweet, getActiveBubbleCount(), level, false)) {
                removeMessage(tweet);
                runBackgroundTask(3, 10000, tweet);
                return;
            }
        }
        scheduleShutdown();
    }

    /**
     * Only queues the tweet in memory. The queue is written to storage by saveMessageQueue.
     */
    private void addMessage(Tweet tweet) {
        // Duplicates are not checked, so adding the same tweet twice queues it twice.
        getMessageQueue().add(tweet);
    }

    /**
     * Rules, in order. A bubble whose status is nonzero is skipped. Level 80 and above always
     * shows. Levels 50 to 79 cap active bubbles per sender: 3 at level 70, 2 at 60, 1 at 50. Below
     * 50, a minimum gap since the friend was last shown applies: 8, 24, 48 or 168 hours. Below 10,
     * nothing shows. When addToQueue is true, a skipped tweet is queued.
     */
    private boolean shouldDisplay(Tweet tweet, int activeBubbleCount, int level, boolean addToQueue) {
        // Starts as true, so the level 80 and 90 branches, which only log, accept the tweet.
        boolean showMessage = true;
        // A nonzero status refuses the tweet without queueing it, whatever addToQueue says.
        if (getBubbleStatus(tweet.tweetId) != 0) {
            if (debugLogging) {
                Log.d("WP", "TW Skipping Message for " + tweet.fromName + " since it is displayed or removed");
            }
            showMessage = false;
        } else if (level >= 90) {
            if (debugLogging) {
                Log.d("WP", "TW (Level 90) Message Added for " + tweet.fromName);
            }
        } else if (level >= 80) {
            if (debugLogging) {
                Log.d("WP", "TW (Level 80) Message Added for " + tweet.fromName);
            }
        } else {
            String oldestKey = findOldestIdForGroup(tweet.fromId, tweet.time);
            int count = countActiveBubblesForGroup(tweet.fromId);
            if (level >= 70) {
                // At the cap, an older bubble from the sender is removed and the new tweet
                // accepted; only when findOldestIdForGroup returns null is the tweet queued and
                // refused. Example: level 72 with 3 active bubbles and an older id found calls
                // deleteMessageTag on that id and returns true.
                if (count >= 3) {
                    if (oldestKey != null) {
                        // replace oldest message with this one.
                        if (debugLogging) {
                            Log.d("WP", "TW (Level 70) Message Replaced for " + tweet.fromName);
                        }
                        deleteMessageTag(oldestKey);
                        return showMessage;
                    } else {
                        if (addToQueue) {
                            addMessage(tweet);
                        }
                        if (debugLogging) {
                            Log.d("WP", "TW (Level 70) Message Skipped for " + tweet.fromName + " because " + count + " posts.");
                        }
                    }
                    showMessage = count < 3;
                } else {
                    if (debugLogging) {
                        Log.d("WP", "TW (Level 70) Message Added for " + tweet.fromName);
                    }
                }
            } else if (level >= 60) {
                // Same rule as level 70 with a cap of 2: level 65 with 2 active bubbles either
                // replaces the oldest or, with no oldest id found, is queued and refused.
                if (count >= 2) {
                    if (oldestKey != null) {
                        // replace oldest message with this one.
                        if (debugLogging) {
                            Log.d("WP", "TW (Level 60) Message Replaced for " + tweet.fromName);
                        }
                        deleteMessageTag(oldestKey);
                        return showMessage;
                    } else {
                        if (addToQueue) {
                            addMessage(tweet);
                        }
                        if (debugLogging) {
                            Log.d("WP", "TW (Level 60) Message Skipped for " + tweet.fromName + " because " + count + " posts.");
                        }
                    }
                    showMessage = count < 2;
                } else {
                    if (debugLogging) {
                        Log.d("WP", "TW (Level 60) Message Added for " + tweet.fromName);
                    }
                }
            } else if (level >= 50) {
                // Cap of 1: any active bubble from this sender forces either a replacement or a
                // queue-and-refuse.
                if (count >= 1) {
                    if (oldestKey != null) {
                        // replace oldest message with this one.
                        if (debugLogging) {
                            Log.d("WP", "TW (Level 50) Message Replaced for " + tweet.fromName);
                        }
                        deleteMessageTag(oldestKey);
                        return showMessage;
                    } else {
                        if (addToQueue) {
                            addMessage(tweet);
                        }
                        if (debugLogging) {
                            Log.d("WP", "TW (Level 50) Message Skipped for " + tweet.fromName + " because " + count + " posts.");
                        }
                    }
                    showMessage = count < 1;
                } else {
                    if (debugLogging) {
                        Log.d("WP", "TW (Level 50) Message Added for " + tweet.fromName);
                    }
                }
            } else {
                long timeLastShown = FriendDatabase.getTimeLastShown(getBaseContext(), tweet.recId);
                // A tweet from a sender never shown, or with a stored time of 0, counts as
                // Integer.MAX_VALUE hours, so every gap below passes.
                int hours = Integer.MAX_VALUE;
                if (timeLastShown > 0) {
                    long diffMs = System.currentTimeMillis() - timeLastShown;
                    // Whole hours, truncated: 30 hours ago gives 108,000,000 / 3,600,000 = 30,
                    // accepted at level 35 (needs 24) but refused at level 25 (needs 48); 7 h 59
                    // min gives 7, refused at level 40.
                    hours = (int) (diffMs / (60 * 60 * 1000));
                }
                if (level >= 40) {
                    if (hours >= 8) {
                        if (debugLogging) {
                            Log.d("WP", "TW (Level 40) Message Added for " + tweet.fromName);
                        }
                    } else {
                        if (addToQueue) {
                            addMessage(tweet);
                        }
                        if (debugLogging) {
                            Log.d("WP", "TW (Level 40) Message Skipped for " + tweet.fromName + " because " + hours + " hours since last post.");
                        }
                    }
                    showMessage = hours >= 8;
                } else if (level >= 30) {
                    if (hours >= 24) {
                        if (debugLogging) {
                            Log.d("WP", "TW (Level 30) Message Added for " + tweet.fromName);
                        }
                    } else {
                        if (addToQueue) {
                            addMessage(tweet);
                        }
                        if (debugLogging) {
                            Log.d("WP", "TW (Level 30) Message Skipped for " + tweet.fromName + " because " + hours + " hours since last post.");
                        }
                    }
                    showMessage = hours >= 24;
                } else if (level >= 20) {
                    if (hours >= 48) {
                        if (debugLogging) {
                            Log.d("WP", "TW (Level 20) Message Added for " + tweet.fromName);
                        }
                    } else {
                        if (addToQueue) {
                            addMessage(tweet);
                        }
                        if (debugLogging) {
                            Log.d("WP", "TW (Level 20) Message Skipped for " + tweet.fromName + " because " + hours + " hours since last post.");
                        }
                    }
                    showMessage = hours >= 48;
                } else if (level >= 10) {
                    if (hours >= 168) { // seven days
                        if (debugLogging) {
                            Log.d("WP", "TW (Level 10) Message Added for " + tweet.fromName);
                        }
                    } else {
                        if (addToQueue) {
                            addMessage(tweet);
                        }
                        if (debugLogging) {
                            Log.d("WP", "TW (Level 10) Message Skipped for " + tweet.fromName + " because " + hours + " hours since last post.");
                        }
                    }
                    showMessage = hours >= 168;
                } else {
                    if (debugLogging) {
                        Log.d("WP", "TW (Level 0) Message Skipped for " + tweet.fromName + " because you don't like their posts.");
                    }
                    showMessage = false;
                }
            }
        }
        return showMessage;
    }

    /** Find a pending tweet by its friend record id. */
    private Tweet findMessage(long recId) {
        // Linear scan in queue order, so the earliest queued tweet for the record wins; it loads
        // the queue from plugin data if needed and returns null when nothing matches.
        ConcurrentLinkedQueue<Tweet> queue = getMessageQueue();
        for (Tweet tweet : queue) {
            if (tweet.recId == recId) {
                return tweet;
            }
        }
        return null;
    }

    /**
     * Writes empty strings instead of removing the keys; loadTwitter and isAccepted test with
     * TextUtils.isEmpty, so both treat the pair as absent. commit blocks until the write is done.
     */
    public static void clearCredentials(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("twitter_oauth_access_token", "");
        editor.putString("twitter_oauth_access_token_secret", "");
        editor.commit();
    }

    /**
     * Unlike addMessage, a removal is persisted at once.
     */
    private void removeMessage(Tweet tweet) {
        getMessageQueue().remove(tweet);
        saveMessageQueue();
    }

    /**
     * Builds one bubble from a tweet and fetches the sender picture over the network on the
     * calling thread. FriendDatabase.updateCounters is given the current time as its last argument
     * here.
     */
    private BubbleMessage buildMessage(Tweet tweet) {
        long displayTime = tweet.time;
        Context context = getBaseContext();
        FriendDatabase.updateCounters(context, tweet.recId, 1, 0, 0, System.currentTimeMillis());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://twitter.com/#!/" + tweet.fromId + "/status/" + tweet.tweetId));

        Intent interstitial = new Intent(Intent.ACTION_VIEW);
        // An explicit class name, so the intent resolves only to that activity.
        interstitial.setClassName("com.elrilor.garrivan", "com.elrilor.garrivan.twitter.TwitterInterstitial");
        interstitial.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        BubbleMessage message = new BubbleMessage(tweet.fromName, tweet.tweetId, tweet.fromId, null, null,
                interstitial, 0L);

        // Passes messageViews, which is 5 unless the twitter_msg_views preference sets another
        // value.
        message.setViewedExpireCount(messageViews);
        message.setWrappedLine1(tweet.text);

        try {
            // A malformed URL, an IOException, null bytes or an undecodable image each leave the
            // bubble without a picture and do not stop the build.
            URL url = new URL(tweet.pictureUrl);
            String httpAgent = System.getProperties().getProperty("http.agent");
            byte[] data = HttpFetcher.fetchBytes(url, httpAgent);
            if (data != null) {
                Drawable icon = BubbleMessage.decodeDrawable(getResources(), data);
                if (icon != null) {
                    // Both sizes come from the same decoded picture and badgeIcon, so
                    // onPluginReady must have run first for the badge to appear.
                    message.setIcon(GarrivanUtils.buildBubbleIcon(context, icon, badgeIcon));
                    Bitmap largeBubble = GarrivanUtils.buildLargeBubbleIcon(context, icon, badgeIcon);
                    if (largeBubble != null) {
                        message.setLargeIcon(largeBubble);
                    }
                }
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }

        // Binding Data
        message.addKeyIntentValue("view", intent);
        // Bound data keys: "fav" holds "true" or "false" and is later rewritten by
        // onActionWithIntent, and "name" matches the key CommentFocusRunnable asks for when it
        // prefills a reply.
        message.addKeyValue("statusid", tweet.tweetId);
        message.addKeyValue("fav", tweet.favorited ? "true" : "false");
        message.addKeyValue("name", tweet.screenName);
        message.addKeyValue("userId", tweet.fromId);

        // Colors
        message.setTitleColor(Color.WHITE);
        // All secondary text uses the gray rgb(187, 187, 187).
        message.setLine1Color(Color.rgb(187, 187, 187));
        message.setLine2Color(Color.rgb(187, 187, 187));
        message.setTimeColor(Color.rgb(187, 187, 187));
        message.setBackgroundAlpha(51);

        // Priority
        message.setDisplayTime(displayTime);
        // The tweet's own time, not the current time, sets both display time and priority.
        message.setPriority(2, displayTime);

        // The friend record id in decimal; parseMessageId parses a decimal id back from
        // getMessageTag.
        message.setUserData(String.valueOf(tweet.recId));
        return message;
    }

    private String getMessageName(long _id) {
        return FriendDatabase.getName(this, _id);
    }

    private long parseMessageId(String notifId) {
        String id = getMessageTag(notifId);
        // A missing tag gives 0; a non-numeric tag makes Long.parseLong throw
        // NumberFormatException.
        return id != null ? Long.parseLong(id) : 0;
    }

    /**
     * Loads only while the field is null. Tweets that parseTweet rejects are dropped, and
     * malformed JSON ends the loop at the bad entry while keeping the tweets parsed before it.
     */
    private ConcurrentLinkedQueue getMessageQueue() {
        if (messages == null) {
            messages = new ConcurrentLinkedQueue();
            String data = getPluginData();
            if (!TextUtils.isEmpty(data)) {
                JSONArray jsonTweets = null;
                try {
                    jsonTweets = new JSONArray(data);
                    int length = jsonTweets.length();
                    for (int i = 0; i < length; ++i) {
                        Tweet tweet = twitter.parseTweet(jsonTweets.getJSONObject(i));
                        if (tweet != null) {
                            messages.add(tweet);
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        return messages;
    }

    /**
     * Erases the stored copy and the in-memory queue, so the next getMessageQueue starts empty.
     */
    private void clearMessageQueue() {
        savePluginData(null);
        messages = null;
    }

    /**
     * Writes the whole queue in order as a JSON array of toJson objects, the form getMessageQueue
     * reads back with parseTweet; a null queue stores null.
     */
    private void saveMessageQueue() {
        if (messages == null) {
            savePluginData(null);
        } else {
            JSONArray jsonTweets = new JSONArray();
            for (Tweet tweet : (ConcurrentLinkedQueue<Tweet>) messages) {
                jsonTweets.put(tweet.toJson());
            }
            savePluginData(jsonTweets.toString());
        }
    }

    /**
     * Sets twitter_requested, the preference key OAuthLaunchTask passes to OAuthAct, to false; the
     * stored token pair is left as it is.
     */
    private void disableTwitter() {
        if (debugLogging) {
            Log.d("WP", "Twitter Disabled due to OAuth key issue");
        }
        SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("twitter_requested", false);
        editor.commit();
    }

    private String getAccessToken() {
        return preferences.getString("twitter_oauth_access_token", null);
    }

    /**
     * Must run before any bubble is built so that badgeIcon is set.
     */
    @Override
    protected void onPluginReady() {
        badgeIcon = getResources().getDrawable(R.drawable.badge_twitter);
        applyPreferences(getSharedPreferences("settings", Context.MODE_PRIVATE));
    }

    public void applyPreferences(SharedPreferences preferences) {
        // The current value is the default, so a missing preference keeps it; only bubbles built
        // afterwards see a change.
        messageViews = GarrivanUtils.getIntPref(preferences, "twitter_msg_views", messageViews);
        debugLogging = preferences.getBoolean("DEBUG", false);
    }

    @Override
    protected void onSyncStarted(String notifId) {
        // Unlike onSyncCancelled, this offers the friend's next queued tweet, and it updates no
        // counter first.
        long recId = parseMessageId(notifId);
        String name = getMessageName(recId);
        if (debugLogging) {
            Log.d("WP", "Twitter Message app Removed for " + name);
        }
        showNextMessage(recId);
    }

    @Override
    protected void onActionWithIntent(String notifId, Intent intent) {
        // Copies the intent's boolean fav extra, false when absent, into the bubble's "fav" value
        // as the string "true" or "false", the same form buildMessage stores.
        createBubble(notifId, "fav", intent.getBooleanExtra("fav", false) ? "true" : "false");
        scheduleShutdown();
    }

    /** Shows the given tweet, or fetches the home timeline when none is given. */
    @Override
    protected boolean isAccepted(Object dataObject) {
        if (debugLogging) {
            Log.d("WP", "Twitter getUpdate");
        }
        if (dataObject != null) {
            // Start displaying one tweet.
            Tweet tweet = (Tweet) dataObject;
            // No level check happens on this path; the tweet is built and handed to handleBubble
            // as given.
            BubbleMessage message = buildMessage(tweet);
            handleBubble(message);
        } else {
            if (!twitter.isAuthorized()) {
                // The field is assigned here, before getAccessToken reads it a few lines down.
                preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
                String token = preferences.getString("twitter_oauth_access_token", "");
                String secret = preferences.getString("twitter_oauth_access_token_secret", "");
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
                    twitter.setAccessTokenPair(token, secret);
                }
                // With no stored token, the plugin is turned off through disableTwitter and the
                // call still returns true rather than false.
                if (TextUtils.isEmpty(getAccessToken())) {
                    disableTwitter();
                    if (debugLogging) {
                        Log.d("WP", "Twitter skipped. Not Authorized");
                    }
                    return true;
                }
            }
            if (twitter.isAuthorized()) {
                try {
                    ArrayList<Tweet> tweets = twitter.fetchHomeTimeline();
                    // A null result leaves the queue from the previous run untouched; any list,
                    // even an empty one, replaces it.
                    if (tweets != null) {
                        clearMessageQueue();
                        if (debugLogging) {
                            Log.d("WP", "TW mCurrentMessages.size()=" + getActiveBubbleCount());
                        }
                        for (Tweet tweet : tweets) {
                            // recordReceived supplies the friend record id used for levels,
                            // counters and the bubble's user data.
                            tweet.recId = FriendDatabase.recordReceived(getBaseContext(), tweet.fromName, tweet.fromId, 1);
                            int level = FriendDatabase.getLevel(getBaseContext(), tweet.recId);
                            // addToQueue is true here, so tweets refused for a cap or a time gap
                            // are queued for showNextMessage.
                            boolean showMessage = shouldDisplay(tweet, getActiveBubbleCount(), level, true);
                            if (showMessage) {
                                handleBubble(buildMessage(tweet));
                            }
                        }
                        // Saved once after the loop, since addMessage only changes memory.
                        saveMessageQueue();
                    }
                } catch (TwitterException e) {
                    if (debugLogging) {
                        Log.d("WP", "Twitter TwitterException " + e.getErrorMessage());
                    }
                    // Only a TwitterException returns false; the unauthorized path and the
                    // successful path both return true.
                    return false;
                }
            }
            if (debugLogging) {
                Log.d("WP", "Twitter getUpdate...Done");
            }
        }
        return true;
    }

    /**
     * isAccepted treats this null data as a request to fetch the timeline.
     */
    @Override protected void onPluginStart() {
        // Fetch a set of new tweets from the user.
        runBackgroundTask(3, 100000, null);
    }

    @Override
    protected void onSyncFinished(String notifId) {
        long recId = parseMessageId(notifId);
        String name = getMessageName(recId);
        if (debugLogging) {
            Log.d("WP", "Twitter Message Expired for " + name);
        }
        showNextMessage(recId);
    }

    @Override
    protected void onPluginStop() {
        super.onPluginStop();
    }

    @Override
    protected void onSyncCancelled(String notifId) {
        long recId = parseMessageId(notifId);
        String name = getMessageName(recId);
        if (debugLogging) {
            Log.d("WP", "Twitter Message Viewed for " + name);
        }
        // Adds one to the second counter position and schedules shutdown without offering another
        // tweet from the friend.
        FriendDatabase.updateCounters(this, recId, 0, 1, 0, 0L);
        scheduleShutdown();
    }

    @Override
    protected void onSyncFailed(String notifId) {
        long recId = parseMessageId(notifId);
        String name = getMessageName(recId);
        if (debugLogging) {
            Log.d("WP", "Twitter Message user Removed for " + name);
        }
        // Adds one to the third counter position, then offers the friend's next queued tweet.
        FriendDatabase.updateCounters(this, recId, 0, 0, 1, 0L);
        showNextMessage(recId);
    }
}
