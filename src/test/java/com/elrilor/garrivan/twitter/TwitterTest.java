package com.elrilor.garrivan.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elrilor.garrivan.oauth.OAuthAct;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

    TwitterServer server;
    TwitterServer.User me;
    SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        server = TwitterServer.start();
        me = server.addUser("Ann Reader", "ann");
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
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

    @Test
    public void connectStoresAccessTokenAndEnablesTwitter() throws Exception {
        settings.edit().putBoolean("twitter_requested", true).commit();
        TwitterAuthorizeActivity auth = Robolectric.buildActivity(TwitterAuthorizeActivity.class).setup().get();
        await(() -> shadowOf(auth).peekNextStartedActivityForResult() != null);
        Intent toOAuth = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals("twitter_requested", toOAuth.getStringExtra("com.elrilor.garrivan.oauth.request_key"));
        OAuthAct oauth = signIn(toOAuth);
        shadowOf(auth).receiveResult(toOAuth, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        await(auth::isFinishing);
        assertTrue(settings.getBoolean("twitter_enabled", false));
        assertEquals("Connected to Twitter", ShadowToast.getTextOfLatestToast());
        TwitterClient client = new TwitterClient();
        client.setAccessTokenPair(settings.getString("twitter_oauth_access_token", null),
                settings.getString("twitter_oauth_access_token_secret", null));
        client.postStatus("hello");
        assertEquals("hello", server.tweets.get(0).text);
        assertEquals(me, server.tweets.get(0).user);
    }

    @Test
    public void deniedSignInUnchecksTwitter() throws Exception {
        settings.edit().putBoolean("twitter_requested", true).commit();
        server.signedIn = null;
        TwitterAuthorizeActivity auth = Robolectric.buildActivity(TwitterAuthorizeActivity.class).setup().get();
        await(() -> shadowOf(auth).peekNextStartedActivityForResult() != null);
        Intent toOAuth = shadowOf(auth).getNextStartedActivityForResult().intent;
        OAuthAct oauth = signIn(toOAuth);
        shadowOf(auth).receiveResult(toOAuth, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        assertTrue(auth.isFinishing());
        assertFalse(settings.getBoolean("twitter_requested", true));
        assertFalse(settings.getBoolean("twitter_enabled", false));
        assertEquals("Could not connect to Twitter", ShadowToast.getTextOfLatestToast());
    }
}
