/*
 * Serves the bubble service's binder calls inside the process that holds the bubbles, as the
 * concrete subclass of the stub. Most calls resolve the named group through
 * GarrivanSDKService.getGroup with the wrapped service and hand counting, listing, status updates,
 * additions, dismissal and plugin data to that group. Lookups of a single bubble by id go through
 * service.findBubble instead. Debug logging is written only when GarrivanSDKService.debugEnabled
 * is set.
 */
package com.garrivan.wallpaper;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;

class GarrivanSDKServiceImpl extends GarrivanSdkServiceStub {
	/**
	 * The service whose groups and bubbles every method reads or changes; it is fixed at
	 * construction.
	 */
	final GarrivanSDKService service;
	
	GarrivanSDKServiceImpl(GarrivanSDKService service) {
		this.service = service;
	}

	@Override
	public int getBubbleCount(String group) {
		return GarrivanSDKService.getGroup(service, group).countActiveBubbles();
	}

	@Override
	public int getBubbleCountFor(String group, String groupId) {
		return GarrivanSDKService.getGroup(service, group).countGroupBubbles(groupId);
	}

	@Override
	public String findOldestBubbleId(String group, String groupId,
			long createdBefore) {
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService findOldestBubbleId "+group);
		return GarrivanSDKService.getGroup(service, group).findOldestMsgId(groupId, createdBefore);
	}

	@Override
	public List getBubbleIds(String group, String groupId,
			boolean includeAll) {
		return GarrivanSDKService.getGroup(service, group)
			.listGroupBubbleIds(groupId, includeAll);
	}

	@Override
	public List getBubbleIdList(String group, boolean includeAll) {
		return GarrivanSDKService.getGroup(service, group).listBubbleIds(includeAll);
	}

	@Override
	public void updateMessages(String group, String bubbleId, int status) {
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService updateMessages for "+group+" "+bubbleId+" s="+status);
		GarrivanSDKService.getGroup(service, group).setBubbleStatus(bubbleId, status);
	}

	@Override
	public void addBubble(String group, String bubbleId, String groupId,
			long createTime, String userData, int status) {
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService add Bubble for "+group+" "+bubbleId);
		// A null or empty bubble id makes this call do nothing, so no bubble without an id is
		// added here.
		if (!TextUtils.isEmpty(bubbleId)) {
			// The bubble is built with the caller's groupId, creation time, user data and status,
			// with 0 passed in the slot after createTime.
			BubbleItem bubble = new BubbleItem(service, bubbleId, groupId, createTime, 0, userData, status);
			GarrivanSDKService.getGroup(service, group).addBubble(bubble);
		}
	}

	@Override
	public String getUserData(String group, String bubbleId) {
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService getUserData "+group);
		BubbleItem bubble = service.findBubble(group, bubbleId);
		if (bubble != null) {
			if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService getUserData found bubble");
			return bubble.getData();
		}
		// A missing bubble yields null, which the stub writes back to remote callers as a null
		// string.
		return null;
	}

	@Override
	public void removeAllBubbles(String group) {
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService removeAllBubbles "+group);
		GarrivanSDKService.getGroup(service, group).markAllDismissed();
	}

	@Override
	public int getBubbleStatus(String group, String bubbleId) {
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService getBubbleStatus "+group);
		BubbleItem bubble = service.findBubble(group, bubbleId);
		if (bubble != null) {
			if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "  getBubbleStatus "+GarrivanSDKService.statusName(bubble.getStatus()));
			return bubble.getStatus();
		} else {
			// Status 0 is returned when no bubble matches, so callers cannot tell a missing bubble
			// from one that was added with status 0.
			if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "  getBubbleStatus MESSAGE_UNKNOWN");
			// unknown status
			return 0;
		}
	}

	@Override
	public String getPluginData(String group) {
		BubbleGroup bubbleGroup = GarrivanSDKService.getGroup(service, group);
		String data = bubbleGroup.getProviderData();
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService getPluginData "+group+" "+data);
		return data;
	}

	@Override
	public void savePluginData(String group, String data) {
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService savePluginData "+group+" "+data);
		BubbleGroup bubbleGroup = GarrivanSDKService.getGroup(service, group);
		// Null and empty strings are both stored as null, so an empty string never reaches the
		// group's provider data.
		if (TextUtils.isEmpty(data)) {
			bubbleGroup.setProviderData(null);
		}
		else {
			bubbleGroup.setProviderData(data);
		}
	}
}
