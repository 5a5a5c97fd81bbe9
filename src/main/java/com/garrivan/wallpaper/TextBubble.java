/*
 * Adds a message string to the base bubble fields.
 */
package com.garrivan.wallpaper;

class TextBubble extends Bubble {

	TextBubble(String title, String message, long time) {
		super(title, time);
		this.message = message;
	}

	String message;
}
