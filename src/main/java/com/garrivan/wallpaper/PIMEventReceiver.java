/*
 * Routes broadcasts to the service by the int extra com.elrilor.garrivan.garrivan_action, with
 * each known code calling one service method and code 13 calling two. A missing extra reads as 0
 * and, like any code without a case (3, 4 and 8 among them), is dropped.
 */
package com.garrivan.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PIMEventReceiver extends BroadcastReceiver
{
    final GarrivanService service;

    public PIMEventReceiver(GarrivanService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {

        int serviceAction = intent.getIntExtra("com.elrilor.garrivan.garrivan_action", 0);
        switch (serviceAction)
        {
        case 1:
            this.service.storeProviderInfo(context, intent);
            break;
        case 2:
            this.service.forwardIntentEvent(intent);
            break;
        case 5:
            this.service.handleEventIntent(intent, 5);
            break;
        case 6:
            this.service.expireEvent(intent);
            break;
        case 7:
            this.service.removeProviderFromIntent(intent);
            break;
        case 9:
            this.service.applyEventValues(intent);
            break;
        case 10:
            this.service.registerServiceFromIntent(intent);
            break;
        case 11:
            this.service.removeServiceFromIntent(intent);
            break;
        case 12:
            this.service.broadcastServiceState(intent);
            break;
        // Code 13 reloads the start schedule first and only then refreshes the providers, both on
        // the receiving thread.
        case 13:
            this.service.loadStartSchedule();
            this.service.refreshProviders();
            break;
        default:
            break;
        }
    }
}
