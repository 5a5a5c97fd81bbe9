package com.garrivan.wallpaper;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One row (stream) of bubbles.
 */
class Page {
    final GarrivanService service;
    ConcurrentLinkedQueue<Bubble3> bubbles = new ConcurrentLinkedQueue<Bubble3>();
    /** Pixels a frame */
    float scrollSpeed;
    /** This row's bit, matched against PromptRecord.mask */
    int mask;

    Page(GarrivanService service) {
        this.service = service;
    }

    void setMask(int index) {
        mask = 1 << index;
    }

    Bubble3 findBubble(String key) {
        for (Bubble3 bubble : bubbles) {
            if (bubble.info.getKey().equals(key)) {
                return bubble;
            }
        }
        return null;
    }

    /** The message that the key's bubble stands for: the newer one posted behind it, if any */
    Bubble2 getInfoByName(String key) {
        Bubble3 bubble = findBubble(key);
        return bubble != null ? bubble.getInfo() : null;
    }

    void removeBubble(GarrivanService service, Bubble3 bubble) {
        bubbles.remove(bubble);
        service.dirty = true;
    }

    /**
     * Drops the bubbles of this provider.
     */
    void refreshBubble(String provider) {
        for (Bubble3 bubble : bubbles) {
            if (provider.equals(bubble.info.getProvider())) {
                bubble.info.markRemoved();
                removeBubble(service, bubble);
                service.recycleBubble(bubble);
            }
        }
    }
}
