package com.garrivan.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GarrivanService$PIMEventReceiver extends BroadcastReceiver
{
    final GarrivanService service;

    public GarrivanService$PIMEventReceiver(GarrivanService service)
    {
        super();
        this.service = service;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {

        int serviceAction = intent.getIntExtra("com.elrilor.garrivan.garrivan_action", 0);
        switch (serviceAction)
        {
        case 1:
            GarrivanService.access$3900(this.service, context, intent);
            break;
        case 2:
            GarrivanService.access$6400(this.service, intent);
            break;
        case 5:
            GarrivanService.access$4100(this.service, intent, 5);
            break;
        case 6:
            GarrivanService.access$7100(this.service, intent);
            break;
        case 7:
            GarrivanService.access$7400(this.service, intent);
            break;
        case 9:
            GarrivanService.access$7700(this.service, intent);
            break;
        case 10:
            GarrivanService.access$4000(this.service, intent);
            break;
        case 11:
            GarrivanService.access$5600(this.service, intent);
            break;
        case 12:
            GarrivanService.access$8000(this.service, intent);
            break;
        case 13:
            this.service.loadStartSchedule();
            this.service.refreshProviders();
            break;
        default:
            break;
        }
    }
}
