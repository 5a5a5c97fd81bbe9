/*
 * Keeps the bubbles for one group name in memory, keyed by bubble id, along with one optional
 * provider data string, and mirrors both to BubbleStore rows. Rows come in through loadRow:
 * statuses 1 to 4 become BubbleItems and status 5 fills the provider data. Each mutator
 * (addBubble, setProviderData, setBubbleStatus, markAllDismissed) changes memory first and then
 * calls saveToDatabase. That call writes only items whose dirty flag is set. The queries and the
 * mutators synchronize on the group, while loadRow takes no lock and does not save. The status 1
 * filter is what the listing and counting queries treat as active.
 */
package com.garrivan.wallpaper;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.elrilor.garrivan.storage.BubbleStore;
import com.elrilor.garrivan.storage.DataHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class BubbleGroup {
	String name;
	/**
	 * Raw Hashtable from bubble id to BubbleItem, so every read casts the value.
	 */
	private Hashtable bubbles;
	private String providerData;
	/**
	 * Stays -1 until the provider row exists; the first save inserts it and keeps the returned id,
	 * so later saves update that same row.
	 */
	private long providerRowId;
	/**
	 * Set by setProviderData and cleared after the provider row is written or loaded, so that row
	 * is written only after a change.
	 */
	private boolean dataDirty;
	final GarrivanSDKService service;

	BubbleGroup(GarrivanSDKService service, String name) {
		this.service = service;
		bubbles = new Hashtable();
		providerData = null;
		providerRowId = -1L;

		this.name = name;
	}

	/**
	 * Runs under the group's lock when reached from the synchronized mutators. Only dirty,
	 * unexpired items are written, all inside one transaction. The provider row is written after
	 * that transaction ends. Expired items are skipped but stay in the map.
	 */
	private void saveToDatabase() {
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "Save Bubbles to db for " + name);
		BubbleStore bs = BubbleStore.getInstance(service.getBaseContext());
		ContentValues values = new ContentValues();
		long now = System.currentTimeMillis();

		try {
			bs.beginTransaction();
			Iterator it = bubbles.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				BubbleItem item = (BubbleItem)entry.getValue();
				if (item.isExpired(now)) continue;
				if (!item.isDirty()) continue;

				// values is reused for every item, so clearing it stops one item's columns from
				// carrying into the next.
				values.clear();
				values.put("name", name);
				item.writeValues(values);
				// -1 means the item was never stored: insert it and keep the new id, so the next
				// save of this item updates instead of inserting again.
				if (item.getRowId() == -1L) {
					if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, " Add Bubble " + item.bubbleId + " " + GarrivanSDKService.statusName(item.status));
					item.setRowId(bs.insertBubble(values));
				} else {
					if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, " Update Bubble " + item.bubbleId + " " + GarrivanSDKService.statusName(item.status));
					bs.updateBubble(item.getRowId(), values);
				}
				// Reached only after the write call returns, so an item whose write throws keeps
				// its dirty flag.
				item.markSaved();
			}
			bs.setTransactionSuccessful();
		} finally {
			bs.endTransaction();
		}
		if (dataDirty) {
			values.clear();
			values.put("name", name);
			DataHelper.putNullableString(values, "data", providerData);
			// status 5 marks the provider data row
			values.put("status", 5);
			if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, " Save Provider Data " + providerData);
			if (providerRowId == -1L) {
				providerRowId = bs.insertBubble(values);
			} else
				bs.updateBubble(providerRowId, values);
			dataDirty = false;
		}
	}

	synchronized String getProviderData() {
		return providerData;
	}

	synchronized String findOldestMsgId(String groupId, long createdBefore) {
		// Starting the bound at createdBefore rules out any item created at or after it. Among
		// equal times, the first item met in Hashtable order wins, and that order is unspecified.
		long oldItemTime = createdBefore;
		long time = 0L;
		String oldItemId = null;
		Iterator it = bubbles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			BubbleItem item = (BubbleItem)entry.getValue();
			// Finds the oldest status-1 bubble of the group created strictly before createdBefore,
			// or null. groupId must not be null.
			if ((item.getStatus() == 1)
					 && groupId.equals(item.getGroupId())
					&& ((time = item.getCreateTime()) < oldItemTime)) {
				oldItemTime = time;
				oldItemId = (String)entry.getKey();
			}
		}
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService findOldestMsgId found " + oldItemId);
		return oldItemId;
	}

	synchronized List listGroupBubbleIds(String groupId, boolean includeAll) {
		ArrayList bubbleIds = new ArrayList();
		// A null or empty groupId gives an empty list. The ids come out in Hashtable iteration
		// order.
		if (!TextUtils.isEmpty(groupId)) {
			Iterator it = bubbles.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				BubbleItem item = (BubbleItem)entry.getValue();
				// With includeAll false only status 1 is listed; with true every status is.
				if ((!includeAll) && (item.getStatus() != 1)) continue;
				if (!groupId.equals(item.getGroupId())) continue;
				bubbleIds.add(entry.getKey());
			}
		}
		return bubbleIds;
	}

	synchronized List listBubbleIds(boolean includeAll) {
		ArrayList bubbleIds = new ArrayList();
		Iterator it = bubbles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			BubbleItem item = (BubbleItem)entry.getValue();
			if ((!includeAll) && (item.getStatus() != 1)) continue;
			bubbleIds.add(entry.getKey());
		}
		return bubbleIds;
	}

	/**
	 * Reads the cursor column layout 0 row id, 4 status, 5 data; statuses outside 1 to 5 are
	 * dropped. Loaded items keep dirty false, so they are not rewritten until changed. A repeated
	 * bubble id replaces the earlier item.
	 */
	void loadRow(Cursor cr) {
		int status = cr.getInt(4);
		switch (status) {
		case 1:
		case 2:
		case 3:
		case 4:
			BubbleItem item = new BubbleItem(service, cr);
			bubbles.put(item.getBubbleId(), item);
			break;
		case 5:
			providerData = cr.getString(5);
			providerRowId = cr.getLong(0);
			dataDirty = false;
			break;
		}
	}

	/**
	 * An id already present is replaced in memory. A freshly built item has row id -1, so it is
	 * inserted as a new row.
	 */
	synchronized void addBubble(BubbleItem item) {
		bubbles.put(item.bubbleId, item);
		saveToDatabase();
	}

	/**
	 * null is accepted and written through putNullableString.
	 */
	synchronized void setProviderData(String data) {
		dataDirty = true;
		providerData = data;
		saveToDatabase();
	}

	/**
	 * An unknown id changes nothing but still saves any other dirty items. Setting the status an
	 * item already has marks nothing dirty.
	 */
	synchronized void setBubbleStatus(String bubbleId, int state) {
		BubbleItem item = (BubbleItem)bubbles.get(bubbleId);
		if (item != null)
			item.setStatus(state);
		saveToDatabase();
	}

	synchronized BubbleItem getBubble(String bubbleId) {
		return (BubbleItem)bubbles.get(bubbleId);
	}

	/**
	 * Items already at status 4 keep their expire time, because setStatus returns early when the
	 * status is unchanged.
	 */
	synchronized void markAllDismissed() {
		Iterator it = bubbles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			BubbleItem item = (BubbleItem)entry.getValue();
			item.setStatus(4);
		}
		saveToDatabase();
	}

	/**
	 * Counts status 1 items across all groups, unlike countGroupBubbles.
	 */
	synchronized int countActiveBubbles() {
		int nc = 0;
		Iterator it = bubbles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			BubbleItem item = (BubbleItem)entry.getValue();
			if (item.getStatus() == 1)
				nc++;
		}
		return nc;
	}

	/**
	 * Unlike listGroupBubbleIds, a null groupId throws here as soon as a status 1 item is checked.
	 */
	synchronized int countGroupBubbles(String groupId) {
		int nc = 0;
		Iterator it = bubbles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			BubbleItem item = (BubbleItem)entry.getValue();
			if ((item.getStatus() == 1) && (groupId.equals(item.getGroupId())))
				nc++;
		}
		return nc;
	}

}
