package com.garrivan.wallpaper;

import android.os.RemoteException;

/**
 * Sends the outgoing messages: the SDK service gets the bubble's new status, the plugin is told.
 */
class PendingSendRunnable implements Runnable {
    final GarrivanService service;

    PendingSendRunnable(GarrivanService service) {
        this.service = service;
    }

    @Override
    public void run() {
        for (PendingBubble p = service.outgoingMessages.poll(); p != null; p = service.outgoingMessages.poll()) {
            IGarrivanSDKService sdk = service.getSdkService();
            try {
                if (sdk != null) {
                    sdk.updateMessages(p.provider, p.syncId, p.status);
                }
            } catch (RemoteException e) {
                // The plugin is told all the same.
            }
            service.sendProviderBroadcast(p.provider, p.syncId, p.serviceAction);
        }
    }
}
