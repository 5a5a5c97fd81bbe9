/*
 * Tests the Twitter integration against a local TwitterServer and a WallpaperHost. setUp resets
 * the singleton databases, makes AsyncTasks run inline on the caller, and creates the signed-in
 * user. connect runs the full sign-in through OAuthAct, while signedIn writes tokens straight into
 * the settings. timeline seeds followed users and tweets, runs the wallpaper until TwitterService
 * posts, and returns the bubble for Bob's newer tweet; posted lists the bubble texts from the
 * broadcasts. The tests cover connecting and failing to connect, bubble order by friend level, the
 * popup's actions, and the follow checkbox.
 */
package com.elrilor.garrivan.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.elrilor.garrivan.oauth.OAuthAct;
import com.elrilor.garrivan.settings.PrefSettings;
import com.elrilor.garrivanSdk.GarrivanProvider;
import com.garrivan.wallpaper.R;
import com.garrivan.wallpaper.WallpaperHost;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    WallpaperHost host;
    SharedPreferences settings;
    TwitterServer server;
    /**
     * me is the signed-in account, created in setUp; bob is set only by timeline.
     */
    TwitterServer.User me, bob;
    /**
     * Both are set only by timeline.
     */
    TwitterServer.Tweet older, newer;

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[] {TwitterDbHelper.class, FriendDatabase.class}) {
            // Clears each static instance so every test opens fresh databases for its own
            // application.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        host = new WallpaperHost(480, 800);
        settings = host.app.getSharedPreferences("settings", 0);
        settings.edit().putBoolean("weather_enabled", false).commit();
        // Runs each AsyncTask on the calling thread, so its results are in place by the time the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = TwitterServer.start();
        me = server.addUser("Ann Reader", "ann");
    }

    /** Plays the browser: loads OAuthAct's page from the stand-in and hands its redirect (or link) to the client. */
    public static OAuthAct signIn(Intent intent, String... link) throws Exception {
        OAuthAct oauth = Robolectric.buildActivity(OAuthAct.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        // Requests the page the WebView loaded with redirects switched off, so the Location header
        // holds the redirect target for the client.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        // A link supplied by the caller takes the place of that redirect.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.length > 0 ? link[0] : page.getHeaderField("Location"));
        return oauth;
    }

    /** Checks Twitter; the wallpaper opens TwitterAuthorizeActivity, which runs to its result. */
    void connect() throws Exception {
        // The wallpaper watches this flag and starts TwitterAuthorizeActivity during the following
        // run.
        settings.edit().putBoolean("twitter_requested", true).commit();
        host.run(100);
        Intent start = shadowOf(host.app).getNextStartedActivity();
        TwitterAuthorizeActivity auth = Robolectric.buildActivity(TwitterAuthorizeActivity.class, start).setup().get();
        Intent toOAuth = shadowOf(auth).getNextStartedActivityForResult().intent;
        OAuthAct oauth = signIn(toOAuth);
        // OAuthAct's result code and intent are delivered to auth as the result of its request.
        shadowOf(auth).receiveResult(toOAuth, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        host.run(100);
        assertTrue(auth.isFinishing());
    }

    @Test
    public void connectStoresAccessTokenOrUnchecksTwitter() throws Exception {
        host.show();
        // With no signed-in user, sign-in fails; the settings must then uncheck Twitter and show
        // the failure toast.
        server.signedIn = null;
        connect();
        assertFalse(settings.getBoolean("twitter_requested", true));
        assertFalse(settings.getBoolean("twitter_enabled", false));
        assertEquals("Could not connect to Twitter", ShadowToast.getTextOfLatestToast());

        server.signedIn = me;
        connect();
        assertTrue(settings.getBoolean("twitter_enabled", false));
        assertEquals("Connected to Twitter", ShadowToast.getTextOfLatestToast());
        TwitterService.loadTwitter(host.app).postStatus("hello");
        // The status must appear as the first tweet on the server, written by me, which shows the
        // stored token identifies that user.
        assertEquals(me, server.tweets.get(0).user);
    }

    /** Signed in; Twitter enabled; the stand-in holds the user's tokens. */
    void signedIn() {
        // Holds the access token at index 0 and its secret at index 1.
        String[] token = server.grantAccess(me);
        settings.edit().putBoolean("twitter_requested", true).putBoolean("twitter_enabled", true)
                .putString("twitter_oauth_access_token", token[0])
                .putString("twitter_oauth_access_token_secret", token[1]).commit();
    }

    /** The texts of the bubbles TwitterService posted to the wallpaper, in order. */
    List<String> posted() {
        List<String> texts = new ArrayList<String>();
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            // Keeps only broadcasts from TwitterService that carry action code 2, collecting their
            // first line of text in broadcast order.
            if (TwitterService.class.getName().equals(sent.getStringExtra("com.elrilor.garrivan.provider"))
                    && sent.getIntExtra("com.elrilor.garrivan.garrivan_action", 0) == 2) {
                texts.add(sent.getStringExtra("com.elrilor.garrivan.wrapped_line1"));
            }
        }
        return texts;
    }

    /**
     * Bob (new, so level 50) has two tweets, Cat (level 0) one; the wallpaper's schedule starts
     * TwitterService, which reads the home timeline. Returns the bubble it posted.
     */
    Intent timeline() throws Exception {
        bob = server.addUser("Bob", "bob");
        TwitterServer.User cat = server.addUser("Cat", "cat");
        me.following.add(bob.id);
        me.following.add(cat.id);
        long now = System.currentTimeMillis();
        older = server.addTweet(bob, "Bob older", now - 3 * 3600000);
        newer = server.addTweet(bob, "Bob newer", now - 2 * 3600000);
        server.addTweet(cat, "Cat muted", now - 3600000);
        // recordReceived's return value is passed to setLevel, which puts Cat at level 0.
        FriendDatabase.getInstance(host.app).setLevel(FriendDatabase.recordReceived(host.app, "Cat", "" + cat.id, 0), 0);
        signedIn();
        host.show();
        // Runs past the wallpaper's 10 s delayed start, then waits until at least one bubble has
        // been posted.
        host.run(10000);
        host.runUntil(() -> !posted().isEmpty());
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Walks back from the newest broadcast to the one carrying newer's id. The loop has no
        // lower bound, so if nothing matches, the index drops below zero and get throws.
        for (int i = sent.size() - 1; ; i--) {
            if (("" + newer.id).equals(sent.get(i).getStringExtra("com.elrilor.garrivan.syncid"))) {
                return sent.get(i);
            }
        }
    }

    @Test
    public void timelinePostsBubblesByFriendLevelAndQueuesTheRest() throws Exception {
        long now = System.currentTimeMillis();
        TwitterServer.User dan = server.addUser("Dan", "dan");
        me.following.add(dan.id);
        server.addTweet(dan, "Dan older", now - 5 * 3600000);
        server.addTweet(dan, "Dan newer", now - 4 * 3600000);
        // Dan is set to level 40, between Cat's 0 and Bob's 50.
        FriendDatabase.getInstance(host.app).setLevel(FriendDatabase.recordReceived(host.app, "Dan", "" + dan.id, 0), 40);
        Intent bubble = timeline();
        // Dan (level 40) is shown once, then waits 8 hours since his last bubble.
        assertEquals(Arrays.asList("Bob newer", "Dan newer"), posted());
        assertEquals("Bob", bubble.getStringExtra("com.elrilor.garrivan.title"));
        // The bubble must carry icon bytes for the user.
        assertNotNull(bubble.getByteArrayExtra("com.elrilor.garrivan.icon"));

        // The popup's Remove: the wallpaper drops the bubble and tells TwitterService, which posts the next.
        GarrivanProvider.sendPluginAction(host.app, bubble);
        // Waits for the third post, which is the one sent after the removal.
        host.runUntil(() -> posted().size() == 3);
        assertEquals(Arrays.asList("Bob newer", "Dan newer", "Bob older"), posted());
    }

    /** Draws frames until the popup's 300 ms animations (on the wall clock) are over. */
    static void animate(TwitterInterstitial popup) throws InterruptedException {
        // Ten frames 40 ms apart cover 400 ms, which is more than the 300 ms animations. Idling
        // the looper first runs anything the animations have posted.
        View root = popup.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
            root.draw(canvas);
        }
    }

    @Test
    public void popupFavouritesRetweetsRepliesAndShows() throws Exception {
        Intent event = new Intent().putExtra("com.elrilor.garrivan.event_intent", timeline());
        // The popup receives the bubble wrapped under the event_intent extra.
        TwitterInterstitial popup = Robolectric.buildActivity(TwitterInterstitial.class, event).setup().get();
        // Clearing started means the check on the favourite only sees starts made after the click.
        host.started.clear();
        popup.findViewById(R.id.tw_fav).performClick();
        host.run(100);
        assertTrue(popup.view.favorited);
        assertTrue(newer.favoritedBy.contains(me.id));
        assertTrue(host.started.stream().anyMatch(i -> i.getBooleanExtra("fav", false)));

        popup.findViewById(R.id.tw_retweet).performClick();
        host.run(100);
        assertEquals("Retweeted", ShadowToast.getTextOfLatestToast());
        // The server held three tweets before this (Bob older, Bob newer, Cat muted), so index 3
        // is the retweet and index 4 will be the reply.
        assertEquals(newer, server.tweets.get(3).retweetOf);

        popup.findViewById(R.id.tw_reply).performClick();
        animate(popup);
        EditText reply = (EditText) popup.findViewById(R.id.commentText);
        // The reply field is prefilled with "@" plus the author's screen name and a space.
        assertEquals("@bob ", reply.getText().toString());
        reply.append("hi");
        popup.findViewById(R.id.commentButton).performClick();
        host.run(100);
        assertEquals("Reply sent", ShadowToast.getTextOfLatestToast());
        assertEquals("@bob hi", server.tweets.get(4).text);
        animate(popup);
        popup.findViewById(R.id.tw_reply).performClick();
        animate(popup);
        // Sends an empty reply. The count stays at 5, so nothing is posted.
        reply.setText("");
        popup.findViewById(R.id.commentButton).performClick();
        host.run(100);
        assertEquals(5, server.tweets.size());

        popup.findViewById(R.id.show).performClick();
        animate(popup);
        // Show opens the status address, built from Bob's id and the tweet's id.
        assertEquals("http://twitter.com/#!/" + bob.id + "/status/" + newer.id,
                shadowOf(popup).getNextStartedActivity().getDataString());
    }

    @Test
    public void followCheckboxFollowsUnfollowsAndUnchecksOnFailure() throws Exception {
        TwitterServer.User app = server.addUser("Garrivan", "garrivan_app");
        signedIn();
        host.show();
        PrefSettings prefs = Robolectric.buildActivity(PrefSettings.class).setup().get();
        CheckBoxPreference follow = (CheckBoxPreference) prefs.findPreference("follow_garrivan");
        // The box is enabled because signedIn has stored tokens.
        assertTrue(follow.isEnabled());
        // Setting the checked state and then calling the click listener does what a tap on the box
        // does.
        follow.setChecked(true);
        follow.getOnPreferenceClickListener().onPreferenceClick(follow);
        host.run(100);
        assertTrue(me.following.contains(app.id));
        follow.setChecked(false);
        follow.getOnPreferenceClickListener().onPreferenceClick(follow);
        host.run(100);
        assertFalse(me.following.contains(app.id));

        // With the account gone from the server, following it fails; the box and the stored
        // preference must then revert to false.
        server.users.remove(app);
        follow.setChecked(true);
        follow.getOnPreferenceClickListener().onPreferenceClick(follow);
        host.run(100);
        assertFalse(follow.isChecked());
        assertFalse(settings.getBoolean("follow_garrivan", true));
    }
}
