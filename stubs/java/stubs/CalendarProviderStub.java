package stubs;

import android.net.Uri;

import com.elrilor.garrivan.calendar.CalendarInfo;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's calendar provider (content://com.android.calendar): calendars and
 * events, whose rows also carry their calendar's display name and colour as the real provider's
 * events view does. Tests and the start install it and insert rows through the ContentResolver.
 */
public class CalendarProviderStub extends TableProvider {

    public CalendarProviderStub() {
        super("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, calendar_color INTEGER)",
                "CREATE TABLE event_rows (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER,"
                        + " dtend INTEGER, allDay INTEGER DEFAULT 0, eventLocation TEXT, deleted INTEGER DEFAULT 0)",
                "CREATE VIEW events AS SELECT event_rows.*, calendar_displayName, calendar_color"
                        + " FROM event_rows LEFT JOIN calendars ON calendar_id = calendars._id");
    }

    public static CalendarProviderStub install() {
        return Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarInfo.getCalendarAuthority());
    }

    @Override
    String table(Uri uri, boolean write) {
        String table = super.table(uri, write);
        return write && table.equals("events") ? "event_rows" : table;
    }
}
