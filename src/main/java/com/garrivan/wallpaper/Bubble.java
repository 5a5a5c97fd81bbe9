/*
 * Holds the shared state of one displayed bubble: a title and text, an optional subtitle and icon,
 * a timestamp, visibility and dismissal flags, and a status that starts at -1.
 */
package com.garrivan.wallpaper;

import android.graphics.drawable.Drawable;

public class Bubble {
	
	
	protected Bubble(String title, long timestamp) {
		this.title = title;
		this.timestamp = timestamp;
	}
	
	protected String title;
	protected String text;
	protected String subtitle = null;
	public boolean visible;
	protected long timestamp;
	protected int status = -1;
	protected boolean dismissed = false;
	protected Drawable icon = null;

}
