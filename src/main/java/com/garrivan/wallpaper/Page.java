package com.garrivan.wallpaper;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One row (stream) of bubbles.
 */
class Page {
    final GarrivanService service;
    ConcurrentLinkedQueue<RowBubble> bubbles = new ConcurrentLinkedQueue<RowBubble>();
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

    RowBubble findBubble(String key) {
        for (RowBubble bubble : bubbles) {
            if (bubble.info.getKey().equals(key)) {
                return bubble;
            }
        }
        return null;
    }

    /** The message that the key's bubble stands for: the newer one posted behind it, if any */
    EventInfo getInfoByKey(String key) {
        RowBubble bubble = findBubble(key);
        return bubble != null ? bubble.getInfo() : null;
    }

    void removeBubble(GarrivanService service, RowBubble bubble) {
        bubbles.remove(bubble);
        service.dirty = true;
    }

    /**
     * Drops the bubbles of this provider.
     */
    void removeProviderBubbles(String provider) {
        for (RowBubble bubble : bubbles) {
            if (provider.equals(bubble.info.getProvider())) {
                bubble.info.markRemoved();
                removeBubble(service, bubble);
                service.recycleBubble(bubble);
            }
        }
    }
}
