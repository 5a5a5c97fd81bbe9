package com.elrilor.garrivan.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.elrilor.garrivan.oauth.OAuthAct;
import com.elrilor.garrivan.storage.BubbleStore;
import com.elrilor.garrivan.storage.DataHelper;
import com.garrivan.wallpaper.GarrivanSDKService;
import com.garrivan.wallpaper.GarrivanSdkServiceStub;
import com.garrivan.wallpaper.IGarrivanSDKService;
import com.garrivan.wallpaper.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

    TwitterServer server;
    TwitterServer.User me;
    SharedPreferences settings;
    IGarrivanSDKService sdk;
    String provider = TwitterService.class.getName();
    TwitterServer.User bob;
    TwitterServer.Tweet older, newer;

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[] {DataHelper.class, BubbleStore.class, TwitterDbHelper.class, FriendDatabase.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        String sdkName = GarrivanSDKService.class.getName();
        android.os.IBinder binder = Robolectric.buildService(GarrivanSDKService.class).create().get().onBind(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName("com.elrilor.garrivan", sdkName), new ComponentName("com.elrilor.garrivan", sdkName), binder);
        sdk = GarrivanSdkServiceStub.asInterface(binder);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = TwitterServer.start();
        me = server.addUser("Ann Reader", "ann");
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    /** Plays the browser: loads OAuthAct's page from the stand-in and hands its redirect to the client. */
    static OAuthAct signIn(Intent intent) throws Exception {
        OAuthAct oauth = Robolectric.buildActivity(OAuthAct.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
        return oauth;
    }

    /** From the wallpaper's start of TwitterAuthorizeActivity to its result. */
    TwitterAuthorizeActivity connect() throws Exception {
        settings.edit().putBoolean("twitter_requested", true).commit();
        TwitterAuthorizeActivity auth = Robolectric.buildActivity(TwitterAuthorizeActivity.class).setup().get();
        Intent toOAuth = shadowOf(auth).getNextStartedActivityForResult().intent;
        OAuthAct oauth = signIn(toOAuth);
        shadowOf(auth).receiveResult(toOAuth, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(auth.isFinishing());
        return auth;
    }

    @Test
    public void connectStoresAccessTokenOrUnchecksTwitter() throws Exception {
        server.signedIn = null;
        connect();
        assertFalse(settings.getBoolean("twitter_requested", true));
        assertFalse(settings.getBoolean("twitter_enabled", false));
        assertEquals("Could not connect to Twitter", ShadowToast.getTextOfLatestToast());

        server.signedIn = me;
        connect();
        assertTrue(settings.getBoolean("twitter_enabled", false));
        assertEquals("Connected to Twitter", ShadowToast.getTextOfLatestToast());
        TwitterService.loadTwitter(RuntimeEnvironment.getApplication()).postStatus("hello");
        assertEquals(me, server.tweets.get(0).user);
    }

    void startService(int action, String syncId) {
        Robolectric.buildService(TwitterService.class, new Intent().putExtra("com.elrilor.garrivan.garrivan_action", action)
                .putExtra("com.elrilor.garrivan.syncid", syncId)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Bob (new, so level 50) has two tweets, Cat (level 0) one; the service reads the home timeline. */
    Intent timeline() throws Exception {
        bob = server.addUser("Bob", "bob");
        TwitterServer.User cat = server.addUser("Cat", "cat");
        me.following.add(bob.id);
        me.following.add(cat.id);
        long now = System.currentTimeMillis();
        older = server.addTweet(bob, "Bob older", now - 3 * 3600000);
        newer = server.addTweet(bob, "Bob newer", now - 2 * 3600000);
        server.addTweet(cat, "Cat muted", now - 3600000);
        FriendDatabase.getInstance(RuntimeEnvironment.getApplication())
                .setLevel(FriendDatabase.recordReceived(RuntimeEnvironment.getApplication(), "Cat", "" + cat.id, 0), 0);
        String[] token = server.grantAccess(me);
        settings.edit().putString("twitter_oauth_access_token", token[0])
                .putString("twitter_oauth_access_token_secret", token[1]).commit();
        startService(2, null);
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
    }

    @Test
    public void timelinePostsBubblesByFriendLevelAndQueuesTheRest() throws Exception {
        Intent bubble = timeline();
        assertEquals(1, sdk.getBubbleCount(provider));
        assertEquals(1, sdk.getBubbleStatus(provider, "" + newer.id));
        assertTrue(sdk.getPluginData(provider).contains("Bob older"));
        assertEquals("Bob", bubble.getStringExtra("com.elrilor.garrivan.title"));
        assertEquals("Bob newer", bubble.getStringExtra("com.elrilor.garrivan.wrapped_line1"));
        assertNotNull(bubble.getByteArrayExtra("com.elrilor.garrivan.icon"));

        sdk.updateMessages(provider, "" + newer.id, 4);
        startService(4, "" + newer.id);
        assertEquals(1, sdk.getBubbleStatus(provider, "" + older.id));
        assertFalse(sdk.getPluginData(provider).contains("Bob older"));
    }

    /** Runs the PostService command the popup started; returns its toast. */
    String post() {
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PostService.class.getName(), command.getComponent().getClassName());
        Robolectric.buildService(PostService.class, command).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Draws frames until the popup's 300 ms animations are over. */
    static void animate(TwitterInterstitial popup) throws InterruptedException {
        android.view.View root = popup.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
            root.draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void popupFavouritesRetweetsRepliesAndShows() throws Exception {
        Intent event = new Intent().putExtra("com.elrilor.garrivan.event_intent", timeline());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        TwitterInterstitial popup = Robolectric.buildActivity(TwitterInterstitial.class, event).setup().get();
        popup.findViewById(R.id.tw_fav).performClick();
        assertTrue(popup.view.favorited);
        post();
        assertTrue(newer.favoritedBy.contains(me.id));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getBooleanExtra("fav", false));

        popup.findViewById(R.id.tw_retweet).performClick();
        assertEquals("Retweeted", post());
        assertEquals(newer, server.tweets.get(3).retweetOf);

        popup.findViewById(R.id.tw_reply).performClick();
        animate(popup);
        EditText reply = (EditText) popup.findViewById(R.id.commentText);
        assertEquals("@bob ", reply.getText().toString());
        reply.append("hi");
        popup.findViewById(R.id.commentButton).performClick();
        assertEquals("Reply sent", post());
        assertEquals("@bob hi", server.tweets.get(4).text);
        animate(popup);
        popup.findViewById(R.id.tw_reply).performClick();
        animate(popup);
        reply.setText("");
        popup.findViewById(R.id.commentButton).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        popup.findViewById(R.id.show).performClick();
        animate(popup);
        assertEquals("http://twitter.com/#!/" + bob.id + "/status/" + newer.id,
                shadowOf(popup).getNextStartedActivity().getDataString());
    }
}
