/*
 * Holds one pending request, made up of its provider, sync id, status and service action, together
 * with the GarrivanService that owns it.
 */
package com.garrivan.wallpaper;

class PendingBubble {
	final GarrivanService owner;
	
	PendingBubble(GarrivanService owner, String provider, String syncId, int status, int serviceAction) {
		this.owner = owner;
		this.provider = provider;
		this.syncId = syncId;
		this.status = status;
		this.serviceAction = serviceAction;
	}
	
	String provider;
	String syncId;
	int status;
	int serviceAction;

}
