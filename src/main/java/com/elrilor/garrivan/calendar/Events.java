/*
 * Holds URIs for the events and deleted events tables under the authority chosen by CalendarInfo,
 * plus column name lists for sync and attendee fields.
 */
package com.elrilor.garrivan.calendar;

import android.net.Uri;

public final class Events
{
    private static final String[] syncColumns = {"_sync_account", "_sync_id"};
    private static final String[] attendeeColumns = {"attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeType",
            "attendeeStatus"};
    public static final Uri deletedEventsUri = Uri.parse("content://" + CalendarInfo.getCalendarAuthority() + "/deleted_events");
    public static final Uri eventsUri = Uri.parse("content://" + CalendarInfo.getCalendarAuthority() + "/events");

}
