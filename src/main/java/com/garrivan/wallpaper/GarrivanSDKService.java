/*
 * Hands plugins the binder from GarrivanSDKServiceImpl and keeps one BubbleGroup per provider name
 * in memory. A group is built on first request and then reused. Every lookup goes through
 * getGroup, which holds the table's lock while building, so concurrent callers build each group
 * only once.
 */
package com.garrivan.wallpaper;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.elrilor.garrivan.storage.BubbleStore;

import java.util.Hashtable;

/**
 * The service plugins bind to: serves IGarrivanSDKService from one BubbleGroup per provider,
 * loaded from the pluginbubbles rows stored under its name.
 */
public class GarrivanSDKService extends Service {
	static boolean debugEnabled = false;
	static final String logTag = "GarrivanSDK";
	private final Hashtable groups = new Hashtable();
	private final GarrivanSDKServiceImpl binder = new GarrivanSDKServiceImpl(this);

	/**
	 * Names the message status codes for logging; code 4 is the one the wallpaper sends when a
	 * bubble is dragged away.
	 */
	static String statusName(int status) {
		switch (status) {
		case 1: return "MESSAGE_ACTIVE";
		case 2: return "MESSAGE_EXPIRED";
		case 3: return "MESSAGE_REMOVED";
		case 4: return "MESSAGE_DISMISSED";
		case 5: return "MESSAGE_DATA";
		default: return "MESSAGE_UNKNOWN";
		}
	}

	static BubbleGroup getGroup(GarrivanSDKService svc, String name) {
		synchronized (svc.groups) {
			BubbleGroup group = (BubbleGroup)svc.groups.get(name);
			if (group == null) {
				group = new BubbleGroup(svc, name);
				Cursor cr = BubbleStore.getInstance(svc.getBaseContext()).findByName(name);
				try {
					while (cr.moveToNext())
						group.loadRow(cr);
				} finally {
					cr.close();
				}
				svc.groups.put(name, group);
			}
			return group;
		}
	}

	BubbleItem findBubble(String group, String bubbleId) {
		return getGroup(this, group).getBubble(bubbleId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
