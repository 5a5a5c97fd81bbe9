/*
 * Listens on the provider's own broadcast action, registered by GarrivanProvider, and answers the
 * wallpaper's action 1 by re-registering and forwarding an embedded intent.
 */
package com.elrilor.garrivanSdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ProviderReceiver extends BroadcastReceiver {

    final GarrivanProvider provider;

    ProviderReceiver(GarrivanProvider provider) {
        super();
        this.provider = provider;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing action extra reads as 0, which matches no case and is ignored.
        int action = intent.getIntExtra("com.elrilor.garrivan.garrivan_action", 0);
        // Action 1 asks the provider to register again.
        if (action == 1 && provider.sender != null) {
            provider.sender.sendRegistration(context);
            // The intent carried under event_intent is broadcast only after the registration has
            // been sent.
            Intent tapIntent = (Intent)
                    intent.getParcelableExtra("com.elrilor.garrivan.event_intent");
            context.sendBroadcast(tapIntent);
        }
    }
}
