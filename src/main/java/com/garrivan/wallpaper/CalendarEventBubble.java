/*
 * Builds a bubble that is visible from the start out of one calendar event and its cursor row,
 * using the event's start time as the bubble timestamp. The event id from column 0 becomes the
 * bubble text, and the location is read from column 5.
 */
package com.garrivan.wallpaper;

import android.content.Context;
import android.database.Cursor;

import com.elrilor.garrivan.CalendarService;

class CalendarEventBubble extends Bubble {
	
	CalendarEventBubble(Context context, long calendarId, String title,
			int notificationMinutes, int alertMinutesBefore, long lastModified, long startTime, long endTime, boolean allDay, Cursor row) {
		super(title, startTime);
		visible = true;
		this.notificationMinutes = notificationMinutes;
		this.alertMinutesBefore = alertMinutesBefore;
		this.calendarId = calendarId;
		this.allDay = allDay;
		this.startMillis = startTime;
		this.endMillis = endTime;
		this.lastModified = lastModified;
		
		// All-day events get a date label and leave displayTime at 0, while timed events get a
		// formatted time label and keep their start as displayTime.
		if (allDay) {
			timeText = CalendarService.formatDate(startTime)+" All day";
		}
		else {
			timeText = CalendarService.formatTime(startTime, row.getLong(3));
			this.displayTime = startTime;
		}
		eventTitle = title;
		eventId = row.getString(0);
		location = row.getString(5);
		text = eventId;
		setSummary("New Calendar Event");
	}
	
	long startMillis;
	long endMillis;
	boolean allDay;
	long lastModified;
	String eventId;
	String location;
	int notificationMinutes;
	int alertMinutesBefore;
	String eventTitle;
	String timeText;
	long displayTime;
	long calendarId;
	
	public void setSummary(String text) {
	}
}
