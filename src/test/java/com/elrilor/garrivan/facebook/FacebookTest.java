package com.elrilor.garrivan.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
import java.util.Collections;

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
    Application app = RuntimeEnvironment.getApplication();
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
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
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
        assertEquals(app.getString(R.string.facebook_oauth_failure), ShadowToast.getTextOfLatestToast());

        connect("1");
        assertTrue(settings.getBoolean("facebook_enabled", false));
        assertEquals(app.getString(R.string.facebook_oauth_success), ShadowToast.getTextOfLatestToast());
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

    /** Runs the PostService commands that were started, as Android would; returns how many. */
    private int runPostService() {
        int count = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(PostService.class.getName())) {
                Robolectric.buildService(PostService.class, intent).create().startCommand(0, 1);
                count++;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return count;
    }

    private void click(Activity popup, int id) throws InterruptedException {
        popup.findViewById(id).performClick();
        Thread.sleep(400); // the comment field's animation runs on the wall clock
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void popupLikesOnceCommentsAndShowsTheProfile() throws Exception {
        String post = graph.addPost("2", null, "Lunch?", System.currentTimeMillis());
        app.getSharedPreferences("facebook_prefs", 0).edit().putString("access_token", graph.token("1")).commit();
        startService(2, null);
        Intent bubble = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (post.equals(sent.getStringExtra("com.elrilor.garrivan.syncid"))) bubble = sent;
        }
        Activity popup = Robolectric.buildActivity(FacebookInterstitial.class,
                new Intent().putExtra("com.elrilor.garrivan.event_intent", bubble)).setup().get();
        click(popup, R.id.like);
        click(popup, R.id.like);
        assertEquals(1, runPostService());
        assertEquals(Collections.singleton("1"), graph.likes(post));

        click(popup, R.id.comment);
        click(popup, R.id.commentButton);
        assertEquals(0, runPostService());
        click(popup, R.id.comment);
        ((EditText) popup.findViewById(R.id.commentText)).setText("Yes!");
        click(popup, R.id.commentButton);
        assertEquals(1, runPostService());
        assertEquals("Yes!", graph.comments(post).getJSONObject(0).getString("message"));
        assertEquals(app.getString(R.string.post_facebook_reply_done), ShadowToast.getTextOfLatestToast());

        click(popup, R.id.show);
        assertEquals("http://m.facebook.com/#!/profile.php?id=2", shadowOf(popup).getNextStartedActivity().getDataString());
    }
}
