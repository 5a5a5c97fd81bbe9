package com.elrilor.garrivan;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.elrilor.garrivan.calendar.CalendarInfo;
import com.elrilor.garrivan.calendar.Calendars;
import com.elrilor.garrivan.calendar.Events;
import com.elrilor.garrivanSdk.BubbleMessage;
import com.elrilor.garrivanSdk.PluginService;
import com.garrivan.wallpaper.GarrivanUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Built-in plugin that posts upcoming calendar events as bubbles: timed events that start within
 * event_preview hours and all-day events within all_day_preview days, except those of the
 * calendars named in calendar_accounts. Started by the wallpaper's calendar observer and schedule.
 */
public class CalendarService extends PluginService {

    /** Column order: 0 id, 1 title, 2 start, 3 end, 4 all day, 5 location, 6 calendar name, 7 its colour. */
    private static final String[] eventColumns = { "_id", "title", "dtstart", "dtend", "allDay",
            "eventLocation", Calendars.getDisplayNameColumn(), CalendarInfo.getColorColumn() };

    public CalendarService() {
        super(0, 0);
    }

    /**
     * A time template (see GarrivanUtils.formatTimeTemplate) that the bubble turns into the
     * relative day, e.g. "Tomorrow", when it is drawn.
     */
    public static String formatDate(long time) {
        return "%d" + time;
    }

    /**
     * A time template for "day start - end", e.g. "Today 3:00 - 4:00 pm" when drawn.
     */
    public static String formatTime(long start, long end) {
        return formatDate(start) + " %b" + start + " - %t" + end;
    }

    /** The bubble waits until its event is window milliseconds (timed) or allDayWindow (all day) away. */
    private BubbleMessage buildMessage(Cursor c, long window, long allDayWindow) {
        long start = c.getLong(2);
        long end = c.getLong(3);
        boolean allDay = c.getInt(4) != 0;
        Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.eventsUri, c.getLong(0)));
        intent.putExtra("beginTime", start);
        intent.putExtra("endTime", end);
        String when;
        if (allDay) {
            // All-day events are stored at UTC midnight; they are shown and leave by the local day.
            start -= TimeZone.getDefault().getOffset(start);
            end -= TimeZone.getDefault().getOffset(end);
            when = formatDate(start) + " All day";
        } else {
            when = formatTime(start, end);
        }
        BubbleMessage message = new BubbleMessage(c.getString(1), c.getString(0), null, when,
                c.getString(5), intent, end);
        if (!c.isNull(7)) {
            message.setColor(c.getInt(7));
        }
        if (!allDay) {
            message.setTimeOfEvent(start);
            message.setDisplayTime(start);
        }
        message.setPreviewTime(start - (allDay ? allDayWindow : window));
        return message;
    }

    /**
     * Posts the events in the window, or within a day after it (held back until they enter it; the
     * service runs again at least daily, on the date change), that the user has not removed, and
     * takes away the bubbles of events that are no longer in it (passed, deleted or moved).
     */
    @Override
    protected boolean isAccepted(Object data) {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long hours = GarrivanUtils.getIntPref(prefs, "event_preview", 4);
        long days = GarrivanUtils.getIntPref(prefs, "all_day_preview", 2);
        ArrayList excluded = GarrivanUtils.getStringListPref(prefs, "calendar_accounts");
        ArrayList<String> current = new ArrayList<String>();
        Cursor c = getContentResolver().query(Events.eventsUri, eventColumns,
                "deleted=0 AND dtend>? AND dtstart<(CASE allDay WHEN 0 THEN ? ELSE ? END)",
                new String[] { String.valueOf(now), String.valueOf(now + hours * 3600000L + 86400000L),
                        String.valueOf(now + (days + 1) * 86400000L) }, "dtstart");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    if (!GarrivanUtils.containsString(excluded, c.getString(6)) && getBubbleStatus(id) < 2) {
                        current.add(id);
                        handleBubble(buildMessage(c, hours * 3600000L, days * 86400000L));
                    }
                }
            } finally {
                c.close();
            }
        }
        List active = getMessages(false);
        if (active != null) {
            for (Object id : active) {
                if (!current.contains(id)) {
                    deleteMessageTag((String) id);
                }
            }
        }
        return true;
    }

    @Override
    protected void onPluginStart() {
        runBackgroundTask(3, 10 * 1000, null);
    }
}
