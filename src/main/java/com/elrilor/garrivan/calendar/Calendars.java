/*
 * Supplies the calendars table URI and the display name column for the running device; the column
 * takes its longer name from API level 14 on.
 */
package com.elrilor.garrivan.calendar;

import android.net.Uri;

public class Calendars
{
    public static final Uri calendarsUri = Uri.parse("content://" + CalendarInfo.getCalendarAuthority() + "/calendars");
    
    public static String getDisplayNameColumn()
    {
        if (CalendarInfo.isApi14OrLater())
        {
            return "calendar_displayName";
        } else
        {
            return "displayName";
        }
    }
}
