/*
 * End-to-end Robolectric tests of the Facebook source: a WallpaperHost runs the wallpaper, a
 * FacebookGraph stub serves the Graph requests, and AsyncTasks run inline. The tests connect
 * through FacebookAct and OAuthAct, let the schedule start FacebookService so that it posts
 * bubbles as broadcasts, then act on those bubbles through the plugin action and the popup. They
 * check prefs, toasts, broadcasts and the likes and comments the stub records.
 */
package com.elrilor.garrivan.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.elrilor.garrivan.oauth.OAuthAct;
import com.elrilor.garrivan.twitter.TwitterTest;
import com.elrilor.garrivanSdk.GarrivanProvider;
import com.garrivan.wallpaper.R;
import com.garrivan.wallpaper.WallpaperHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.FacebookGraph;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    WallpaperHost host;
    SharedPreferences settings, facebook;
    FacebookGraph graph;

    @Before
    public void setUp() throws Exception {
        // Both classes keep a static instance; clearing it gives each test a fresh one instead of
        // one tied to an earlier test's context.
        for (Class<?> c : new Class<?>[] {FacebookDbHelper.class, FriendStore.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        host = new WallpaperHost(480, 800);
        settings = host.app.getSharedPreferences("settings", 0);
        settings.edit().putBoolean("weather_enabled", false).commit();
        facebook = host.app.getSharedPreferences("facebook_prefs", 0);
        // AsyncTasks run on the calling thread, so their results land within host.run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        graph = FacebookGraph.start();
        // User 1 is the account the tests sign in as, and its call also lists the other three ids.
        graph.addUser("1", "Me", "2", "3", "4");
        graph.addUser("2", "Anna");
        graph.addUser("3", "Ben");
        graph.addUser("4", "Cleo");
    }

    @After
    public void tearDown() {
        graph.stop();
    }

    /** Checks Facebook; the wallpaper opens FacebookAct, which opens OAuthAct and takes its result. */
    void connect(String user, String... link) throws Exception {
        graph.signIn(user);
        settings.edit().putBoolean("facebook_requested", true).commit();
        host.run(100);
        // Checking facebook_requested makes the wallpaper start FacebookAct; Robolectric records
        // started activities but does not launch them, so the test builds FacebookAct from that
        // intent itself.
        FacebookAct activity = Robolectric.buildActivity(FacebookAct.class, shadowOf(host.app).getNextStartedActivity()).setup().get();
        host.run(2000);
        Intent toOAuth = shadowOf(activity).getNextStartedActivityForResult().intent;
        OAuthAct oauth = TwitterTest.signIn(toOAuth, link);
        // The OAuth result is likewise handed back by hand, and FacebookAct must then finish.
        shadowOf(activity).receiveResult(toOAuth, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        host.run(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectStoresTheTokenOrUnchecksFacebook() throws Exception {
        host.show();
        // Three attempts: nobody signed in, then user 1 with an extra link passed to signIn, both
        // ending in the failure toast with Facebook left off, then user 1 alone, which stores the
        // token.
        connect(null);
        assertFalse(settings.getBoolean("facebook_requested", true));
        assertEquals("Could not connect to Facebook", ShadowToast.getTextOfLatestToast());
        connect("1", "fbconnect://success");
        assertFalse(settings.getBoolean("facebook_enabled", false));
        assertEquals("Could not connect to Facebook", ShadowToast.getTextOfLatestToast());

        connect("1");
        assertTrue(settings.getBoolean("facebook_enabled", false));
        assertEquals("Connected to Facebook", ShadowToast.getTextOfLatestToast());
        assertNotNull(facebook.getString("access_token", null));
    }

    /** The bubbles FacebookService posted to the wallpaper, in order. */
    List<Intent> posted() {
        List<Intent> bubbles = new ArrayList<Intent>();
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            // Only broadcasts from FacebookService with action 2, the code PIMEventReceiver
            // forwards as an event, count as bubbles; getBroadcastIntents keeps every broadcast of
            // the test, so this list only grows.
            if (FacebookService.class.getName().equals(sent.getStringExtra("com.elrilor.garrivan.provider"))
                    && sent.getIntExtra("com.elrilor.garrivan.garrivan_action", 0) == 2) {
                bubbles.add(sent);
            }
        }
        return bubbles;
    }

    List<String> texts() {
        List<String> texts = new ArrayList<String>();
        for (Intent bubble : posted()) {
            texts.add(bubble.getStringExtra("com.elrilor.garrivan.wrapped_line1"));
        }
        return texts;
    }

    /**
     * Anna (new, so level 50) has two posts, Ben (level 90) two, Cleo (level 0) one; signed in, the
     * wallpaper's schedule starts FacebookService, which reads /me and /me/home. Anna's newest post, to
     * Cleo, has no text and takes no bubble.
     */
    void feed() throws Exception {
        // Posts are set hours apart, from five hours back to half an hour back, so their order by
        // time is fixed.
        long now = System.currentTimeMillis();
        graph.addPost("2", null, "Anna older", now - 5 * 3600000);
        graph.addPost("3", null, "Ben older", now - 4 * 3600000);
        graph.addPost("3", "1", "Ben newer", now - 3 * 3600000);
        graph.addPost("2", null, "Anna newer", now - 2 * 3600000);
        graph.addPost("4", null, "Cleo", now - 3600000);
        graph.addPost("2", "4", null, now - 1800000);
        // addReceivedCount with a count of 0 gives the rows that setLevel then sets to 90 for user
        // 3 and 0 for user 4; user 2 gets no row here.
        FriendStore.getInstance(host.app).setLevel(FriendStore.addReceivedCount(host.app, "Ben", "3", 0), 90);
        FriendStore.getInstance(host.app).setLevel(FriendStore.addReceivedCount(host.app, "Cleo", "4", 0), 0);
        facebook.edit().putString("access_token", graph.token("1")).commit();
        settings.edit().putBoolean("facebook_requested", true).putBoolean("facebook_enabled", true).commit();
        host.show();
        host.run(10000);
        // After the fixed run, the host keeps running until exactly three bubbles have been
        // posted.
        host.runUntil(() -> posted().size() == 3);
    }

    @Test
    public void feedPostsBubblesByFriendLevelAndQueuesTheRest() throws Exception {
        feed();
        // The first three bubbles are user 2's newer post and then both of user 3's, newest first,
        // while user 4's post and user 2's older one wait.
        assertEquals(Arrays.asList("Anna newer", "Ben newer", "Ben older"), texts());
        assertEquals("Anna", posted().get(0).getStringExtra("com.elrilor.garrivan.title"));
        assertNotNull(posted().get(0).getByteArrayExtra("com.elrilor.garrivan.icon"));

        // The popup's Remove: the wallpaper drops the bubble and tells FacebookService, which posts the next.
        GarrivanProvider.sendPluginAction(host.app, posted().get(0));
        // Sending the first bubble's plugin action must bring a fourth bubble, user 2's older
        // post.
        host.runUntil(() -> posted().size() == 4);
        assertEquals("Anna older", texts().get(3));

        // A token the Graph no longer accepts is cleared and Facebook unchecked at the next start.
        facebook.edit().putString("access_token", "expired").commit();
        // A poll time of 15 leads to a new start of FacebookService, which meets the expired
        // token, clears it and unchecks Facebook.
        settings.edit().putString("facebook_poll_time", "15").commit();
        host.runUntil(() -> !facebook.contains("access_token"));
        assertFalse(settings.getBoolean("facebook_enabled", true));
    }

    /** How many commands the popup gave PostService */
    int posts() {
        int count = 0;
        for (Intent started : host.started) {
            // Each started intent whose component is PostService counts once.
            count += started.getComponent().getClassName().equals(PostService.class.getName()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void popupLikesOnceCommentsAndShowsTheProfile() throws Exception {
        feed();
        Intent bubble = posted().get(0);
        String post = bubble.getStringExtra("com.elrilor.garrivan.syncid");
        Activity popup = Robolectric.buildActivity(FacebookInterstitial.class,
                new Intent().putExtra("com.elrilor.garrivan.event_intent", bubble)).setup().get();
        popup.findViewById(R.id.like).performClick();
        // The second like click must not send a second command: the stub holds one like by user 1,
        // and PostService has one command.
        popup.findViewById(R.id.like).performClick();
        host.run(500);
        assertEquals(Collections.singleton("1"), graph.likes(post));
        assertEquals(1, posts());

        popup.findViewById(R.id.comment).performClick();
        host.run(500);
        popup.findViewById(R.id.commentButton).performClick();
        host.run(500);
        // Sending with the comment field empty gives PostService no command, so the count stays at
        // 1.
        assertEquals(1, posts());
        popup.findViewById(R.id.comment).performClick();
        host.run(500);
        ((EditText) popup.findViewById(R.id.commentText)).setText("Yes!");
        popup.findViewById(R.id.commentButton).performClick();
        host.run(500);
        assertEquals("Yes!", graph.comments(post).getJSONObject(0).getString("message"));
        assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());

        popup.findViewById(R.id.show).performClick();
        host.run(500);
        // Show opens the mobile profile page of the poster, user 2.
        assertEquals("http://m.facebook.com/#!/profile.php?id=2", shadowOf(popup).getNextStartedActivity().getDataString());
    }
}
