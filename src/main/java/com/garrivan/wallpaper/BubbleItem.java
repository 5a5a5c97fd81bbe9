/*
 * Holds one bubble record. It is built either from a BubbleStore cursor row, clean and carrying
 * its row id, or from plain fields, with row id -1 and marked dirty. writeValues turns it back
 * into columns. dirty records unsaved changes and is cleared by markSaved once BubbleGroup has
 * written the item.
 */
package com.garrivan.wallpaper;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.elrilor.garrivan.storage.DataHelper;

class BubbleItem {
	private long rowId;
	String bubbleId;
	private String groupId;
	int status;
	private String data;
	private long createTime;
	private long expireTime;
	/**
	 * Set by the field constructor and by setStatus; only markSaved clears it.
	 */
	private boolean dirty;
	final GarrivanSDKService service;

	/**
	 * Reads the columns 0 row id, 2 bubble id, 3 group id, 4 status, 5 data, 6 create time, 7
	 * expire time. dirty keeps its default false, since the row is already stored.
	 */
	BubbleItem(GarrivanSDKService service, Cursor cr) {
		this.service = service;
		rowId = cr.getLong(0);
		bubbleId = cr.getString(2);
		groupId = cr.getString(3);
		createTime = cr.getLong(6);
		data = cr.getString(5);
		status = cr.getInt(4);
		expireTime = cr.getLong(7);
		// status 5 marks a row that holds provider data rather than a bubble
		if (status == 5) {
			if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, " Load Data " + data);
		} else {
			if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, " Load Bubble " + bubbleId + " " + GarrivanSDKService.statusName(status));
		}
	}

	/**
	 * A row id of -1 with dirty true makes the next BubbleGroup save insert the item and record
	 * its new id.
	 */
	BubbleItem(GarrivanSDKService service, String bubbleId, String groupId, long createTime, long expireTime, String data, int state) {
		this.service = service;
		rowId = -1L;
		this.bubbleId = bubbleId;
		this.groupId = groupId;
		this.createTime = createTime;
		this.data = data;
		this.status = state;
		this.expireTime = expireTime;
		dirty = true;
	}

	void markSaved() {
		dirty = false;
	}

	/**
	 * Moving back to status 1 leaves the earlier expire time in place.
	 */
	void setStatus(int newStatus) {
		if (status == newStatus) return;

		status = newStatus;
		// bubbles that are no longer active expire after 3 days
		if (newStatus != 1)
			expireTime = System.currentTimeMillis() + 259200000L;
		dirty = true;
	}


	void setRowId(long id) {
		rowId = id;		
	}

	/**
	 * Writes every column except the row id and the group name; BubbleGroup adds the name. The
	 * nullable strings go through putNullableString.
	 */
	void writeValues(ContentValues values) {
		values.put("bubbleid", bubbleId);
		DataHelper.putNullableString(values, "groupid", groupId);
		DataHelper.putNullableString(values, "data", data);
		values.put("create_time", createTime);
		values.put("expire_time", expireTime);
		values.put("status", status);
	}

	boolean isDirty() {
		return dirty;
	}

	/**
	 * An expire time of 0 or less never expires. With expireTime 1000, now 1000 is not expired but
	 * now 1001 is.
	 */
	boolean isExpired(long now) {
		return ((expireTime > 0L) && (expireTime < now));
	}

	int getStatus() {
		return status;
	}

	String getBubbleId() {
		return bubbleId;
	}

	String getGroupId() {
		return groupId;
	}

	String getData() {
		return data;
	}

	long getCreateTime() {
		return createTime;
	}

	long getRowId() {
		return rowId;
	}
}
