package com.garrivan.wallpaper;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;

class GarrivanSDKServiceImpl extends GarrivanSdkServiceStub {
	final GarrivanSDKService service;
	
	GarrivanSDKServiceImpl(GarrivanSDKService service) {
		this.service = service;
	}

	@Override
	public int getBubbleCount(String group) {
		return GarrivanSDKService.getGroup(service, group).countActiveBubbles();
	}

	@Override
	public int getBubbleCountFor(String group, String pkg) {
		return GarrivanSDKService.getGroup(service, group).countGroupBubbles(pkg);
	}

	@Override
	public String findOldestBubbleId(String group, String applicationName,
			long fromTime) {
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService findOldestBubbleId "+group);
		return GarrivanSDKService.getGroup(service, group).findOldestMsgId(applicationName, fromTime);
	}

	@Override
	public List getBubbleIds(String group, String applicationPackage,
			boolean excludeDismissed) {
		return GarrivanSDKService.getGroup(service, group)
			.listGroupBubbleIds(applicationPackage, excludeDismissed);
	}

	@Override
	public List getBubbleIdList(String group, boolean excludeDismissed) {
		return GarrivanSDKService.getGroup(service, group).listBubbleIds(excludeDismissed);
	}

	@Override
	public void updateMessages(String group, String applicationPackage, int status) {
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService updateMessages for "+group+" "+applicationPackage+" s="+status);
		GarrivanSDKService.getGroup(service, group).setBubbleStatus(applicationPackage, status);
	}

	@Override
	public void addBubble(String group, String applicationPackage, String id,
			long expiration, String userData, int message) {
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService add Bubble for "+group+" "+applicationPackage);
		if (!TextUtils.isEmpty(applicationPackage)) {
			BubbleItem bubble = new BubbleItem(service, applicationPackage, id, expiration, 0, userData, message);
			GarrivanSDKService.getGroup(service, group).addBubble(bubble);
		}
	}

	@Override
	public String getUserData(String group, String applicationPackage) {
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService getUserData "+group);
		BubbleItem bubble = service.findBubble(group, applicationPackage);
		if (bubble != null) {
			if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService getUserData found bubble");
			return bubble.getData();
		}
		return null;
	}

	@Override
	public void removeAllBubbles(String group) {
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService removeAllBubbles "+group);
		GarrivanSDKService.getGroup(service, group).markAllDismissed();
	}

	@Override
	public int getBubbleStatus(String group, String applicationPackage) {
		if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "GarrivanSDKService getBubbleStatus "+group);
		BubbleItem bubble = service.findBubble(group, applicationPackage);
		if (bubble != null) {
			if (GarrivanSDKService.debugEnabled) Log.d(GarrivanSDKService.logTag, "  getBubbleStatus "+GarrivanSDKService.statusName(bubble.getStatus()));
			return bubble.getStatus();
		} else {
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
		if (TextUtils.isEmpty(data)) {
			bubbleGroup.setProviderData((String)null);
		}
		else {
			bubbleGroup.setProviderData(data);
		}
	}
}
