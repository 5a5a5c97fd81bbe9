package com.garrivan.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;

import com.elrilor.garrivan.calendar.CalendarInfo;
import com.elrilor.garrivan.calendar.Calendars;
import com.elrilor.garrivan.calendar.Events;
import com.elrilor.garrivan.settings.PrefSettings;

import com.elrilor.garrivanSdk.BubbleMessage;
import com.elrilor.garrivanSdk.GarrivanProvider;

import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.CalendarProviderStub;
import stubs.CallLogProviderStub;
import stubs.FacebookGraph;
import stubs.SmsBroadcast;
import stubs.TwitterServer;
import stubs.WeatherFeed;

/**
 * The start: runs the app in Robolectric and writes wallpaper frames as PNG files to
 * target/start/. Run it with {@code mvn -B test -Dtest=Start} (one part: -Dtest=Start#plugin).
 * Each part of the app adds one method here: it sets up its data and stand-ins on {@link #host},
 * shows the wallpaper ({@code host.show()}), runs it and saves frames named after itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    WallpaperHost host;

    @Before
    public void host() {
        host = new WallpaperHost(480, 800);
        // Only the parts that give their own stand-ins run their outside servers.
        host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("weather_enabled", false).commit();
    }

    /** A plugin registers with the wallpaper, is started by its schedule and posts bubbles. */
    @Test
    public void plugin() throws Exception {
        Bitmap icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.rgb(60, 140, 230));
        String[][] texts = {{"Anna", "Lunch at noon?"}, {"Build server", "All 42 tests passed"},
                {"Reminder", "Water the plants"}, {"Ben", "See you tomorrow"}};
        WallpaperHost.Plugin.messages = new BubbleMessage[texts.length];
        for (int i = 0; i < texts.length; i++) {
            BubbleMessage message = new BubbleMessage(texts[i][0], "m" + i, null, texts[i][1], "from the plugin", null, 0);
            message.setIcon(icon);
            message.setColor(Color.rgb(230, 90 + 40 * i, 60));
            WallpaperHost.Plugin.messages[i] = message;
        }
        host.show();
        GarrivanProvider.sendServiceRegistration(host.app, WallpaperHost.Plugin.class.getName(),
                WallpaperHost.Plugin.class.getName(), 3600);
        host.runUntil(() -> !host.started.isEmpty());
        for (int i = 1; i <= 3; i++) {
            host.run(5000);
            host.save("plugin-" + i);
        }
    }

    /** Calendar events and a missed call from the stand-in providers, and a received SMS, become bubbles. */
    @Test
    public void builtInSources() throws Exception {
        ContentResolver resolver = host.app.getContentResolver();
        CalendarProviderStub.install();
        CallLogProviderStub.install();
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(Calendars.getDisplayNameColumn(), "Home");
        values.put(CalendarInfo.getColorColumn(), Color.rgb(80, 200, 120));
        resolver.insert(Calendars.calendarsUri, values);
        host.show();
        Object[][] events = {{"Team meeting", now + 3600000L, "Room 4", 0}, {"Dentist", now + 3 * 3600000L, "Main Street 12", 0},
                {"Mum's birthday", now - now % 86400000L + 86400000L, null, 1}};
        for (Object[] event : events) {
            values = new ContentValues();
            values.put("calendar_id", 1);
            values.put("title", (String) event[0]);
            values.put("dtstart", (Long) event[1]);
            values.put("dtend", (Long) event[1] + ((Integer) event[3] == 1 ? 86400000L : 3600000L));
            values.put("eventLocation", (String) event[2]);
            values.put("allDay", (Integer) event[3]);
            resolver.insert(Events.eventsUri, values);
        }
        values = new ContentValues();
        values.put(CallLog.Calls.CACHED_NAME, "Anna");
        values.put(CallLog.Calls.NUMBER, "+15550100");
        values.put(CallLog.Calls.DATE, now - 1200000L);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
        host.app.sendBroadcast(SmsBroadcast.received("+15551234567", "Running late, see you at 8", now));
        for (int i = 1; i <= 3; i++) {
            host.run(5000);
            host.save("builtin-" + i);
        }
    }

    /** The weather feed stand-in holds Paris, the place picked; the schedule starts WeatherService, which posts its bubble. */
    @Test
    public void weather() throws Exception {
        WeatherFeed feed = WeatherFeed.start();
        feed.addPlace(48.85, 2.35, 12, 116, 15, "SW", 0.4, new int[] {14, 6, 113}, new int[] {15, 7, 116}, new int[] {9, 3, 296},
                new int[] {11, 4, 119}, new int[] {13, 5, 113});
        // The device's clock reads the feed's day.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("weather_enabled", true).putBoolean("use_GPS", false)
                .putString("GPS_location", "48.85,2.35").putString("city_location", "Paris").commit();
        host.show();
        host.runUntil(() -> host.service.streams.stream().anyMatch(page -> !page.bubbles.isEmpty()));
        host.run(4000);
        host.save("weather");
        feed.stop();
    }

    /** Signed in to the Graph stand-in, the wallpaper's schedule starts FacebookService: friends' posts become bubbles. */
    @Test
    public void facebook() throws Exception {
        FacebookGraph graph = FacebookGraph.start();
        graph.addUser("1", "Sam Reader", "2", "3", "4");
        graph.addUser("2", "Anna Berg");
        graph.addUser("3", "Ben Cole");
        graph.addUser("4", "Cleo Dunn");
        long now = System.currentTimeMillis();
        graph.addPost("2", null, "Lunch at the lake on Sunday, who is in?", now - 3600000L);
        graph.addPost("3", "1", "Thanks for the book, loved it!", now - 2 * 3600000L);
        graph.addPost("4", null, "Finally finished the marathon", now - 3 * 3600000L);
        host.app.getSharedPreferences("facebook_prefs", Context.MODE_PRIVATE).edit().putString("access_token", graph.token("1")).commit();
        host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("facebook_requested", true)
                .putBoolean("facebook_enabled", true).commit();
        host.show();
        host.run(10000);
        for (int i = 1; i <= 3; i++) {
            host.run(5000);
            host.save("facebook-" + i);
        }
        Activity popup = openPopup("facebook-popup");
        popup.findViewById(R.id.like).performClick();
        save(popup, "facebook-liked");
        graph.stop();
    }

    /** Twitter: signed in to the stand-in, the schedule starts TwitterService; a bubble per friend's tweet. */
    @Test
    public void twitter() throws Exception {
        TwitterServer server = TwitterServer.start();
        TwitterServer.User me = server.addUser("Ann Reader", "ann");
        String[][] tweets = {{"Bob", "Train is late again"}, {"Cleo", "New blog post is up"},
                {"Dan", "Who is coming to the match?"}, {"Eve", "Coffee at 10"}};
        for (int i = 0; i < tweets.length; i++) {
            TwitterServer.User friend = server.addUser(tweets[i][0], tweets[i][0].toLowerCase());
            me.following.add(friend.id);
            server.addTweet(friend, tweets[i][1], System.currentTimeMillis() - i * 600000L);
        }
        String[] token = server.grantAccess(me);
        host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("twitter_requested", true)
                .putBoolean("twitter_enabled", true).putString("twitter_oauth_access_token", token[0])
                .putString("twitter_oauth_access_token_secret", token[1]).commit();
        host.show();
        host.run(10000);
        host.runUntil(() -> host.started.stream().anyMatch(i -> i.getComponent().getClassName().endsWith("TwitterService")));
        for (int i = 1; i <= 2; i++) {
            host.run(5000);
            host.save("twitter-" + i);
        }
        Activity popup = openPopup("twitter-popup");
        popup.findViewById(R.id.tw_fav).performClick();
        host.run(1000);
        save(popup, "twitter-faved");
    }

    /** The settings screen (PrefSettings) while the wallpaper runs: settings.png */
    @Test
    public void settings() throws Exception {
        host.show();
        shadowOf(host.app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(host.app).setWallpaperComponent(new ComponentName(host.app, GarrivanService.class));
        save(Robolectric.buildActivity(PrefSettings.class).setup().get(), "settings");
    }

    /** Writes the activity's screen, on black, as target/start/NAME.png */
    void save(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLACK);
        screen.draw(new Canvas(shot));
        WallpaperHost.save(shot, name);
    }

    /** Taps the first bubble on the wallpaper and saves the popup it opens as NAME.png */
    Activity openPopup(String name) throws Exception {
        // Bubbles go round: between rounds a moment may come with none on any row.
        host.runUntil(() -> host.service.streams.stream().anyMatch(page -> !page.bubbles.isEmpty()));
        int row = 0;
        while (host.service.streams.get(row).bubbles.isEmpty()) {
            row++;
        }
        float x = host.service.streams.get(row).bubbles.peek().x + 10;
        float y = host.service.stripTop + row * host.service.bubbleHeight + 10;
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        host.touch(MotionEvent.ACTION_UP, x, y);
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        Activity popup = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened)
                .setup().get();
        save(popup, name);
        return popup;
    }
}
