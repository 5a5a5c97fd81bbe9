package com.elrilor.garrivan.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elrilor.garrivan.oauth.OAuthAct;

import com.elrilor.garrivan.storage.BubbleStore;
import com.elrilor.garrivan.storage.DataHelper;
import com.garrivan.wallpaper.GarrivanSDKService;
import com.garrivan.wallpaper.GarrivanSdkServiceStub;
import com.garrivan.wallpaper.IGarrivanSDKService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.FacebookGraph;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    FacebookGraph graph;
    Context app = RuntimeEnvironment.getApplication();
    IGarrivanSDKService sdk;

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[] {DataHelper.class, BubbleStore.class, FacebookDbHelper.class, FriendStore.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        graph = FacebookGraph.start();
        graph.addUser("1", "Me", "2", "3", "4");
        graph.addUser("2", "Anna");
        graph.addUser("3", "Ben");
        graph.addUser("4", "Cleo");
        String sdkName = GarrivanSDKService.class.getName();
        android.os.IBinder binder = Robolectric.buildService(GarrivanSDKService.class).create().get().onBind(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName("com.elrilor.garrivan", sdkName), new ComponentName("com.elrilor.garrivan", sdkName), binder);
        sdk = GarrivanSdkServiceStub.asInterface(binder);
    }

    @After
    public void tearDown() {
        graph.stop();
    }

    private void startService(int action, String syncId) {
        Robolectric.buildService(FacebookService.class, new Intent().putExtra("com.elrilor.garrivan.garrivan_action", action)
                .putExtra("com.elrilor.garrivan.syncid", syncId)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Plays the browser: opens the sign-in page OAuthAct loads and hands its redirect to OAuthAct's WebViewClient. */
    private Intent signIn(Intent oauthIntent) throws Exception {
        OAuthAct oauth = Robolectric.buildActivity(OAuthAct.class, oauthIntent).setup().get();
        WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
        return shadowOf(oauth).getResultIntent();
    }

    private void connect(String user) throws Exception {
        graph.signIn(user);
        app.getSharedPreferences("settings", 0).edit().putBoolean("facebook_requested", true).commit();
        FacebookAct activity = Robolectric.buildActivity(FacebookAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent oauthIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(oauthIntent, Activity.RESULT_OK, signIn(oauthIntent));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectStoresTheTokenOrUnchecksFacebook() throws Exception {
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        connect(null);
        assertEquals(false, settings.getBoolean("facebook_requested", true));
        assertEquals(app.getString(com.garrivan.wallpaper.R.string.facebook_oauth_failure), ShadowToast.getTextOfLatestToast());

        connect("1");
        assertTrue(settings.getBoolean("facebook_enabled", false));
        assertEquals(app.getString(com.garrivan.wallpaper.R.string.facebook_oauth_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(app.getSharedPreferences("facebook_prefs", 0).getString("access_token", null));
    }

    @Test
    public void feedPostsBubblesByFriendLevelAndQueuesTheRest() throws Exception {
        long now = System.currentTimeMillis();
        String annaNew = graph.addPost("2", null, "Anna new", now - 2 * 3600000);
        String annaOld = graph.addPost("2", null, "Anna old", now - 5 * 3600000);
        graph.addPost("3", null, "Ben one", now - 3 * 3600000);
        graph.addPost("3", null, "Ben two", now - 4 * 3600000);
        graph.addPost("4", null, "Cleo", now - 3600000);
        FriendStore.getInstance(app).setLevel(FriendStore.addReceivedCount(app, "Ben", "3", 0), 90);
        FriendStore.getInstance(app).setLevel(FriendStore.addReceivedCount(app, "Cleo", "4", 0), 0);
        app.getSharedPreferences("facebook_prefs", 0).edit().putString("access_token", graph.token("1")).commit();

        startService(2, null);
        String provider = FacebookService.class.getName();
        assertEquals(3, sdk.getBubbleCount(provider));
        assertEquals(1, sdk.getBubbleCountFor(provider, "2"));
        assertEquals(2, sdk.getBubbleCountFor(provider, "3"));
        assertTrue(sdk.getPluginData(provider).contains(annaOld));

        sdk.updateMessages(provider, annaNew, 4);
        startService(4, annaNew);
        assertEquals(1, sdk.getBubbleCountFor(provider, "2"));
        assertEquals(1, sdk.getBubbleStatus(provider, annaOld));

        app.getSharedPreferences("facebook_prefs", 0).edit().putString("access_token", "expired").commit();
        startService(2, null);
        assertNull(app.getSharedPreferences("facebook_prefs", 0).getString("access_token", null));
    }
}
