package com.elrilor.garrivan.common;

import android.util.Log;

/**
 * Usage events of the popups (category 14 with a feature code, 12 with the provider). No backend
 * receives them: each is only written to the log.
 */
public class UsageTracker {
	public void logEvent(int category, Object value) {
		Log.i("Usage", category + " " + value);
	}
}
