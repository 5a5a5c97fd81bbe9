package com.garrivan.wallpaper;

class PendingBubble {
	final GarrivanService owner;
	
	PendingBubble(GarrivanService owner, String bubbleId, String message, int status, int priority) {
		this.owner = owner;
		this.bubbleId = bubbleId;
		this.message = message;
		this.status = status;
		this.priority = priority;
	}
	
	String bubbleId;
	String message;
	int status;
	int priority;

}
