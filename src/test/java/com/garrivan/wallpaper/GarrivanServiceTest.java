/*
 * Robolectric tests of the wallpaper service, covering drawing, scrolling, touch handling, plugin
 * bubbles, scheduling, settings and text measuring. Plugin bubbles come from WallpaperHost.Plugin,
 * which posts whatever BubbleMessages are in its static messages field when started with action 2.
 * The host records every service start in started, and starts() and actions() read those starts
 * back in order to check what the wallpaper asked of the plugin. Tests turn weather off, arrange
 * preferences or PluginStore rows before host.show(), then drive touches and advance the clock
 * with run and runUntil.
 */
package com.garrivan.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import com.elrilor.garrivan.CalendarService;
import com.elrilor.garrivan.SMSService;
import com.elrilor.garrivan.storage.PluginStore;
import com.elrilor.garrivanSdk.BubbleMessage;
import com.elrilor.garrivanSdk.GarrivanProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GarrivanServiceTest {
    /**
     * Used both as the plugin's class in PluginStore and as the provider name in plugin actions
     * and bubble status lookups.
     */
    static final String PLUGIN = WallpaperHost.Plugin.class.getName();
    WallpaperHost host;
    SharedPreferences prefs;

    @Before
    public void host() {
        host = new WallpaperHost(480, 800);
        prefs = host.app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("weather_enabled", false).commit();
    }

    private static BubbleMessage message(String title, String syncId) {
        // The view intent's data carries the sync id, so the tap test can tell which bubble opened
        // it.
        return new BubbleMessage(title, syncId, null, "line one", "line two",
                new Intent(Intent.ACTION_VIEW, Uri.parse("garrivan:" + syncId)), 0);
    }

    /** The plugin posts these through the SDK when it is started (action 2) */
    private void post(BubbleMessage... messages) throws InterruptedException {
        // The plugin reads this static field when it is started, so it must be set before the
        // start below.
        WallpaperHost.Plugin.messages = messages;
        host.app.startService(new Intent(host.app, WallpaperHost.Plugin.class).putExtra("com.elrilor.garrivan.garrivan_action", 2));
        // Gives the posts time to reach the wallpaper and take rows.
        host.run(1500);
    }

    /** The starts of this service, in order */
    private List<Intent> starts(Class<?> service) {
        List<Intent> starts = new ArrayList<Intent>();
        for (Intent intent : host.started) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                starts.add(intent);
            }
        }
        return starts;
    }

    /** The action each start of this service carried */
    private List<Integer> actions(Class<?> service) {
        List<Integer> actions = new ArrayList<Integer>();
        for (Intent intent : starts(service)) {
            // A start without the action extra reads as 0.
            actions.add(intent.getIntExtra("com.elrilor.garrivan.garrivan_action", 0));
        }
        return actions;
    }

    @Test
    public void drawsBackgroundStripAndScrollingRowsOfBubbles() throws Exception {
        Bitmap red = Bitmap.createBitmap(48, 80, Bitmap.Config.ARGB_8888);
        // A plain red background makes any pixel with a high green channel stand out as drawn
        // text.
        red.eraseColor(Color.RED);
        File file = new File(host.app.getFilesDir(), "background.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs.edit().putString("background", file.getPath()).commit();
        host.show();
        post(message("Anna", "s1"));
        host.run(3000);
        RowBubble bubble = host.service.streams.get(0).bubbles.peek();
        assertEquals("Anna", bubble.info.getTitle());
        float x = bubble.x;
        host.run(1000);
        // Over one second of clock the bubble scrolls left.
        assertTrue(bubble.x < x);
        // A swipe's many touch events draw no extra frames: the rows keep their speed.
        x = bubble.x;
        for (int i = 0; i < 20; i++) {
            host.touch(MotionEvent.ACTION_MOVE, 5, 5 + i);
            // Idling the looper runs queued work without moving the clock, so any movement could
            // only come from frames drawn for touches.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(x, bubble.x, 0f);

        int top = host.service.stripTop;
        assertEquals(Color.RED, host.screen.getPixel(5, 5));
        int strip = host.screen.getPixel(5, top + 5);
        // Inside the strip the red is darkened but not black.
        assertTrue(Color.red(strip) > 0 && Color.red(strip) < 200);
        // EventInfo's own drawing (white text on the red, darkened background) is on its row.
        boolean text = false;
        for (int i = (int) bubble.x; i < host.screen.getWidth(); i++) {
            for (int j = top; j < top + host.service.bubbleHeight; j++) {
                // The red background has no green and darkening adds none, so green above 200 can
                // only be the bubble's white text.
                text |= Color.green(host.screen.getPixel(i, j)) > 200;
            }
        }
        assertTrue(text);
    }

    @Test
    public void pluginBubbleTakesTheRowItsProviderChoseAndLeavesWhenThePluginAsks() throws Exception {
        long id = PluginStore.savePlugin(host.app, "Plugin", "com.elrilor.garrivan", PLUGIN, 0, true, false);
        // Row 2 is index 1 of streams; the first row should stay empty.
        PluginStore.setRow(host.app, id, 2);
        host.show();
        post(message("Anna", "s1"));
        host.run(500);
        assertEquals(0, host.service.streams.get(0).bubbles.size());
        RowBubble anna = host.service.streams.get(1).bubbles.peek();
        assertEquals("Anna", anna.info.getTitle());

        // The popup's provider button: the plugin asks the wallpaper to remove the bubble (action 5),
        // here while it is held; letting it go then opens nothing.
        float x = anna.x + 10;
        // Ten pixels into the second row, on Anna.
        float y = host.service.stripTop + host.service.bubbleHeight + 10;
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        GarrivanProvider.sendPluginAction(host.app, new Intent().putExtra("com.elrilor.garrivan.provider", PLUGIN)
                .putExtra("com.elrilor.garrivan.syncid", "s1"));
        // The removal reaches the plugin as its second start, action 5.
        host.runUntil(() -> actions(WallpaperHost.Plugin.class).size() == 2);
        host.touch(MotionEvent.ACTION_UP, x, y);
        // A bubble removed while held opens nothing when released.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals(0, host.service.streams.get(1).bubbles.size());
        assertEquals(Arrays.asList(2, 5), actions(WallpaperHost.Plugin.class));
        assertEquals("s1", starts(WallpaperHost.Plugin.class).get(1).getStringExtra("com.elrilor.garrivan.syncid"));
        assertEquals(4, host.service.sdkService.getBubbleStatus(PLUGIN, "s1"));
    }

    @Test
    public void tapOpensSwipeRemovesViewCountExpiresAndDraggedStripStaysOnRestart() throws Exception {
        PluginStore.savePlugin(host.app, "Plugin", "com.elrilor.garrivan", PLUGIN, 0, true, false);
        prefs.edit().putString("stream_speed", "50").commit();
        host.show();
        BubbleMessage once = message("Cy", "s3");
        // Cy leaves after being viewed once.
        once.setViewedExpireCount(1);
        // Each message takes its own row in post order: Cy row 0, Anna row 1, Ben row 2, as the
        // checks below rely on.
        post(once, message("Anna", "s1"), message("Ben", "s2"));
        host.run(3000);
        assertEquals(1.8f, host.service.streams.get(0).scrollSpeed, 0.01f);
        int top = host.service.stripTop;
        int height = host.service.bubbleHeight;
        float x = host.service.streams.get(1).bubbles.peek().x + 10;

        // A down and an up at the same point make a tap on Anna in row 1.
        host.touch(MotionEvent.ACTION_DOWN, x, top + height + 10);
        host.touch(MotionEvent.ACTION_UP, x, top + height + 10);
        host.runUntil(() -> actions(WallpaperHost.Plugin.class).size() == 2);
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Uri.parse("garrivan:s1"), opened.getData());
        // Starting an activity from the service's context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        x = host.service.streams.get(2).bubbles.peek().x + 10;
        host.touch(MotionEvent.ACTION_DOWN, x, top + 2 * height + 10);
        // Moving down more than offscreenY from the touch point swipes Ben off row 2.
        host.touch(MotionEvent.ACTION_MOVE, x, top + 2 * height + 10 + host.service.offscreenY + 1);
        host.run(500);
        assertEquals(0, host.service.streams.get(2).bubbles.size());

        // Cy goes once round its row: viewed once, it leaves.
        host.run(10000);
        host.runUntil(() -> actions(WallpaperHost.Plugin.class).size() == 4);
        // The 3 came from the tap, as the wait after it showed; the other two follow the swipe and
        // the expiry.
        assertEquals(Arrays.asList(2, 3, 4, 6), actions(WallpaperHost.Plugin.class));
        assertEquals(0, host.service.streams.get(0).bubbles.size());

        // With the strip position set to "user", a drag moves the strip: 500 to 550 moves stripTop
        // down by 50.
        prefs.edit().putString("stream_pos", "user").commit();
        host.touch(MotionEvent.ACTION_DOWN, 10, 500);
        host.touch(MotionEvent.ACTION_MOVE, 10, 550);
        host.touch(MotionEvent.ACTION_UP, 10, 550);
        assertEquals(top + 50, host.service.stripTop);
        // The wallpaper starts again: the strip is where it was left.
        host.engine.onDestroy();
        host.service.onDestroy();
        host.show().run(100);
        assertEquals(top + 50, host.service.stripTop);
    }

    @Test
    public void pluginsStartAfterStartupAndAfterTheirWait() throws Exception {
        PluginStore.savePlugin(host.app, "Plugin", "com.elrilor.garrivan", PLUGIN, 1, true, true);
        host.show();
        host.run(10000);
        // Expected starts: one at startup and a second once the plugin's wait has passed, both
        // with action 2.
        host.runUntil(() -> actions(WallpaperHost.Plugin.class).size() == 2);
        assertEquals(Arrays.asList(2, 2), actions(WallpaperHost.Plugin.class));
        // The store keeps a time for the plugin's last start.
        assertTrue(PluginStore.getInstance(host.app).getLastStartByClass(PLUGIN) > 0);
    }

    @Test
    public void settingsBroadcastKeepsCalendarRegisteredAndADisabledServiceItsDisabledRow() throws Exception {
        prefs.edit().putBoolean("sms_enabled", false).commit();
        host.show();
        // The settings broadcast makes the service update its PluginStore rows.
        host.app.sendBroadcast(new Intent("aro.garrivan.settings"));
        host.run(100);
        Cursor calendar = PluginStore.getInstance(host.app).queryByClass(CalendarService.class.getName());
        Cursor sms = PluginStore.getInstance(host.app).queryByClass(SMSService.class.getName());
        // moveToFirst is false when there is no row, so this also requires that the row exists.
        assertTrue(calendar.moveToFirst() && PluginStore.isEnabled(calendar));
        // The SMS service still has a row, marked disabled, rather than being dropped.
        assertTrue(sms.moveToFirst() && !PluginStore.isEnabled(sms));
        calendar.close();
        sms.close();
    }

    @Test
    public void textCutWithAnEllipsisIsWholeAgainWhenItFits() {
        Paint paint = new Paint();
        TextBlock text = new TextBlock("a line far too long for forty pixels");
        // Forty pixels on one line forces the long text to be cut with an ellipsis.
        text.measureAt(paint, 40, 1);
        text.setText("ok");
        text.measureAt(paint, 40, 1);
        // After setText, the short text must measure at its own full width, cast to int, with no
        // ellipsis left over.
        assertEquals((int) paint.measureText("ok"), text.getMeasuredWidth());
    }
}
