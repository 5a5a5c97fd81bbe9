/*
 * Picks the calendar content provider authority and the color column name from the running API
 * level, so callers build URIs and projections that match the device's platform version.
 */
package com.elrilor.garrivan.calendar;

import android.net.Uri;
import android.os.Build;

public final class CalendarInfo
{
    /**
     * Built once, when the class loads, from the authority that the running device's API level
     * selects.
     */
    public static final Uri contentUri = Uri.parse("content://" + getCalendarAuthority());

    public static String getCalendarAuthority()
    {
        if(isApi8OrLater())
            return "com.android.calendar";
        return "calendar";
    }

    public static String getColorColumn()
    {
        if (isApi14OrLater())
        {
            return "calendar_color";
        } else
        {
            return "color";
        }
    }

    public static boolean isApi14OrLater()
    {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean isApi8OrLater()
    {
        return Build.VERSION.SDK_INT >= 8;
    }
}
