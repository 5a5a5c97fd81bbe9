package com.garrivan.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.CallLog;
import android.text.Spanned;
import android.widget.TextView;

import com.elrilor.garrivan.calendar.Calendars;
import com.elrilor.garrivan.calendar.Events;
import com.elrilor.garrivan.sms.SMSInterstitial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.CalendarProviderStub;
import stubs.CallLogProviderStub;
import stubs.SmsBroadcast;

/** The built-in sources: calendar, missed calls and SMS, from the wallpaper's start of their service to its rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuiltInSourcesTest {
    /**
     * One hour in milliseconds (60 * 60 * 1000).
     */
    static final long HOUR = 3600000L;
    WallpaperHost host;
    SharedPreferences prefs;
    ContentResolver resolver;
    /**
     * Taken once per test instance; the expected remove times (for example now + 2 * HOUR for
     * Dentist) are exact only because events are inserted relative to this same instant.
     */
    long now = System.currentTimeMillis();

    @Before
    public void host() {
        host = new WallpaperHost(480, 800);
        prefs = host.app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Keeps a weather bubble out of the title lists that the tests compare exactly.
        prefs.edit().putBoolean("weather_enabled", false).commit();
        resolver = host.app.getContentResolver();
    }

    /** The bubbles that the wallpaper holds and has not let go, waiting or on a row */
    private List<EventInfo> bubbles() {
        List<EventInfo> all = new ArrayList<EventInfo>(host.service.pendingEvents);
        for (Page page : host.service.streams) {
            for (RowBubble bubble : page.bubbles) {
                all.add(bubble.getInfo());
            }
        }
        List<EventInfo> held = new ArrayList<EventInfo>();
        for (EventInfo info : all) {
            // A bubble still sitting in a queue after it has been removed, or past its expiry on
            // the current clock, does not count as held.
            if (!info.isRemoved() && !info.isExpired(System.currentTimeMillis())) {
                held.add(info);
            }
        }
        return held;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (EventInfo info : bubbles()) {
            titles.add(info.getTitle());
        }
        // Sorting with a null comparator uses String's natural order, so the expected lists below
        // are written alphabetically.
        titles.sort(null);
        return titles;
    }

    /** The titles of the bubbles waiting for a row */
    private List<String> waiting() {
        List<String> titles = new ArrayList<String>();
        for (EventInfo info : host.service.pendingEvents) {
            titles.add(info.getTitle());
        }
        titles.sort(null);
        return titles;
    }

    /** The message intent that the bubble was posted with */
    private static Intent message(EventInfo bubble) {
        // buildIntent wraps the intent that the bubble was posted with under the event_intent
        // extra; this unwraps it.
        return bubble.buildIntent(null).getParcelableExtra("com.elrilor.garrivan.event_intent");
    }

    private void event(long calendar, String title, long start, long end, int allDay) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendar);
        values.put("title", title);
        values.put("dtstart", start);
        values.put("dtend", end);
        values.put("allDay", allDay);
        // The location follows the title's length, so "Dentist" (7 letters) gets "Room 7", which
        // is checked as line2 below.
        values.put("eventLocation", "Room " + title.length());
        resolver.insert(Events.eventsUri, values);
    }

    private void call(String name, long date, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.CACHED_NAME, name);
        // The number follows the name's length, giving Anna 5554, Ben 5553 and Cy 5552.
        values.put(CallLog.Calls.NUMBER, "555" + name.length());
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.TYPE, type);
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    @Test
    public void calendarEventsInTheirWindowBecomeBubblesExceptExcludedCalendarsAndLeaveWhenDeleted() throws Exception {
        CalendarProviderStub.install();
        for (String name : new String[] {"Home", "Work"}) {
            ContentValues values = new ContentValues();
            values.put(Calendars.getDisplayNameColumn(), name);
            resolver.insert(Calendars.calendarsUri, values);
        }
        // The assertions expect Standup, on calendar 2, to be left out, so excluding "Work" is
        // expected to hide the second calendar inserted above.
        prefs.edit().putString("calendar_accounts", "[\"Work\"]").commit();
        host.show();
        // The start of the current UTC day: Holiday begins 48 hours after it and Trip 96 hours
        // after it.
        long midnight = now - now % (24 * HOUR);
        event(1, "Dentist", now + HOUR, now + 2 * HOUR, 0);
        event(1, "Late", now + 5 * HOUR, now + 6 * HOUR, 0);
        event(1, "Gone", now - 2 * HOUR, now - HOUR, 0);
        event(2, "Standup", now + HOUR, now + 2 * HOUR, 0);
        event(1, "Holiday", midnight + 48 * HOUR, midnight + 72 * HOUR, 1);
        event(1, "Trip", midnight + 96 * HOUR, midnight + 120 * HOUR, 1);
        // Gone ended an hour ago, Standup is excluded and Trip is four days out, so three bubbles
        // are expected; the extra second lets any stray bubble arrive before the exact checks.
        host.runUntil(() -> titles().size() == 3);
        host.run(1000);
        // Late, less than a day past the 4 hours, waits until it is 4 hours away.
        assertEquals(Arrays.asList("Dentist", "Holiday", "Late"), titles());
        assertEquals(Arrays.asList("Late"), waiting());
        // The head of the first row is Dentist, one hour away.
        Intent dentistMessage = message(host.service.streams.get(0).bubbles.peek().info);
        assertEquals("Room 7", dentistMessage.getStringExtra("com.elrilor.garrivan.line2"));
        // The bubble's remove time is the event's end, two hours after now.
        assertEquals(now + 2 * HOUR, dentistMessage.getLongExtra("com.elrilor.garrivan.remove_time", 0));

        // Soon, 10 minutes past the 4 hours, waits; the change posts Dentist again behind its
        // bubble, and deleted, Dentist leaves all the same.
        long soon = System.currentTimeMillis() + 4 * HOUR + 600000;
        event(1, "Soon", soon, soon + HOUR, 0);
        // Waiting also requires that Soon not be given a row, so the same list is asserted again
        // once the condition holds.
        host.runUntil(() -> waiting().equals(Arrays.asList("Late", "Soon")));
        assertEquals(Arrays.asList("Late", "Soon"), waiting());
        resolver.delete(Events.eventsUri, "title=?", new String[] {"Dentist"});
        host.runUntil(() -> titles().equals(Arrays.asList("Holiday", "Late", "Soon")));
        assertEquals(Arrays.asList("Holiday", "Late", "Soon"), titles());
        // Moved to 2 s past the 4 hours, Soon takes a row once it comes within them.
        ContentValues moved = new ContentValues();
        // Recomputed from the live clock, since the runs above have moved time on; only 2 s
        // outside the window, Soon should get a row within a couple of seconds.
        soon = System.currentTimeMillis() + 4 * HOUR + 2000;
        moved.put("dtstart", soon);
        moved.put("dtend", soon + HOUR);
        resolver.update(Events.eventsUri, moved, "title=?", new String[] {"Soon"});
        // Waiting shrinks to Late alone once Soon leaves the queue for a row.
        host.runUntil(() -> waiting().size() == 1);
        assertEquals(Arrays.asList("Late"), waiting());
        assertEquals(Arrays.asList("Holiday", "Late", "Soon"), titles());
    }

    /** Whether the bubble's drawing holds a pixel of the marker's colour (that of its top middle) */
    private boolean shows(RowBubble bubble, int marker) {
        Bitmap art = ((BitmapDrawable) host.app.getResources().getDrawable(marker)).getBitmap();
        // y is 1 rather than 0 to sample the marker's top middle just inside its edge.
        int color = art.getPixel(art.getWidth() / 2, 1);
        // Scans every pixel and stops at the first exact colour match.
        for (int x = 0; x < bubble.bitmap.getWidth(); x++) {
            for (int y = 0; y < bubble.bitmap.getHeight(); y++) {
                if (bubble.bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void calendarBubbleShowsItsColourBarAndTheAmOrPmMarkerOfItsEndTime() throws Exception {
        CalendarProviderStub.install();
        ContentValues green = new ContentValues();
        // The only calendar inserted, so events on calendar 1 below take this green as their bar
        // colour.
        green.put("calendar_color", 0xff2e7d32);
        resolver.insert(Calendars.calendarsUri, green);
        // With the preview at "24", the event 13 hours away also gets a row. The test waits for
        // two bubbles on rows, where the first test's 4 hour window would have held it back.
        prefs.edit().putString("event_preview", "24").commit();
        host.show();
        // Twelve hours apart: one ends before noon, the other after.
        event(1, "First", now + HOUR, now + 2 * HOUR, 0);
        event(1, "Second", now + 13 * HOUR, now + 14 * HOUR, 0);
        // Both events must be on rows, not waiting, before their bitmaps can be read.
        host.runUntil(() -> host.service.streams.stream().mapToInt(page -> page.bubbles.size()).sum() == 2);
        for (Page page : host.service.streams) {
            for (RowBubble bubble : page.bubbles) {
                Calendar end = Calendar.getInstance();
                end.setTimeInMillis(message(bubble.info).getLongExtra("com.elrilor.garrivan.remove_time", 0));
                // The morning or afternoon check uses the default time zone, as the wallpaper's
                // drawing is expected to.
                boolean morning = end.get(Calendar.AM_PM) == Calendar.AM;
                assertTrue(shows(bubble, morning ? R.drawable.ic_am : R.drawable.ic_pm));
                assertFalse(shows(bubble, morning ? R.drawable.ic_pm : R.drawable.ic_am));
                // The bar is centred on the bubble drawn padding / 2 down its bitmap.
                int barTop = host.service.bubblePadding / 2 + (host.app.getResources().getDimensionPixelSize(R.dimen.bubble_height)
                        - host.app.getResources().getDimensionPixelSize(R.dimen.color_height)) / 2;
                // Four pixels into the bar at x = 1 must be exactly the calendar's green.
                assertEquals(0xff2e7d32, bubble.bitmap.getPixel(1, barTop + 4));
            }
        }
    }

    @Test
    public void newMissedCallBecomesBubbleThatExpiresAndLeavesOnceSeen() throws Exception {
        CallLogProviderStub.install();
        // With missed calls kept for 2 days, Anna (missed a day ago) still shows, Ben (three days
        // ago) has already expired, and Cy was answered, so it is not a missed call.
        prefs.edit().putString("missed_call_expiration", "2").commit();
        host.show();
        call("Anna", now - 24 * HOUR, CallLog.Calls.MISSED_TYPE);
        call("Ben", now - 72 * HOUR, CallLog.Calls.MISSED_TYPE);
        call("Cy", now - HOUR, CallLog.Calls.INCOMING_TYPE);
        host.runUntil(() -> !titles().isEmpty());
        host.run(1000);
        assertEquals(Arrays.asList("Anna"), titles());
        Intent anna = message(bubbles().get(0));
        assertEquals("Missed call", anna.getStringExtra("com.elrilor.garrivan.line1"));
        // Anna's remove time is her call time plus 2 days: now - 24h + 48h = now + 24h.
        assertEquals(now + 24 * HOUR, anna.getLongExtra("com.elrilor.garrivan.remove_time", 0));

        ContentValues seen = new ContentValues();
        seen.put(CallLog.Calls.NEW, 0);
        // A null selection marks every call as seen, so every missed-call bubble should leave.
        resolver.update(CallLog.Calls.CONTENT_URI, seen, null, null);
        host.runUntil(() -> titles().isEmpty());
        assertTrue(titles().isEmpty());
    }

    @Test
    public void receivedSmsBecomesBubbleWhosePopupShowsTextAndOpensTheMessage() throws Exception {
        // SMS bubbles expire 5 days after the message was sent.
        prefs.edit().putString("sms_expiration", "5").commit();
        host.show();
        // Rounds down to a whole second, so 1700000123456 becomes 1700000123000; the remove time
        // check below adds 5 days to exactly this value.
        long sent = now - now % 1000;
        host.app.sendBroadcast(SmsBroadcast.received("+15551234567", "Dinner at 8? menu: http://example.com/menu", sent));
        host.runUntil(() -> !titles().isEmpty());
        assertEquals(Arrays.asList("+15551234567"), titles());
        // The outer intent that a tap on the bubble sends, which opens the SMS popup activity.
        Intent tap = bubbles().get(0).buildIntent(null);
        assertEquals(sent + 5 * 24 * HOUR, message(bubbles().get(0)).getLongExtra("com.elrilor.garrivan.remove_time", 0));

        SMSInterstitial popup = Robolectric.buildActivity(SMSInterstitial.class, tap).setup().get();
        TextView text = popup.findViewById(R.id.message);
        assertTrue(text.getText().toString().contains("Dinner at 8? menu: http://example.com/menu"));
        // The message's web address must be turned into exactly one link.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), android.text.style.URLSpan.class).length);
        // The show button opens the conversation with the sender; the bubble is then expected to
        // be gone from the wallpaper.
        popup.findViewById(R.id.show).performClick();
        host.run(500);
        assertEquals(Uri.parse("sms:+15551234567"), shadowOf(host.app).getNextStartedActivity().getData());
        assertTrue(titles().isEmpty());
    }
}
