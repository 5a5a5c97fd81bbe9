/*
 * Handles a like tap only while the view is not yet liked. It marks the view liked and sends the
 * message intent to the provider service with the like flag set. It then swaps in the liked icon,
 * posts the like through PostService and records tracker setting 14/55. Later taps do nothing.
 */
package com.elrilor.garrivan.facebook;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.garrivan.wallpaper.R;
import com.elrilor.garrivanSdk.GarrivanProvider;

class LikeClickListener implements OnClickListener
{
    final InterstitialView view;
    
    LikeClickListener(InterstitialView view)
    {
        this.view = view;
    }
    
    @Override
    public void onClick(View v)
    {
        if (!view.liked)
        {
            view.liked = true;
            Intent intent = GarrivanProvider.toProviderIntent(view.messageIntent);
            intent.putExtra(FacebookService.FACEBOOK_MESSAGE_LIKE_KEY, true);
            view.getContext().startService(intent);
            
            ((ImageButton) v).setImageResource(R.drawable.ic_fb_liked);
            view.postLike();
            
            view.getTracker().sendSetting(14, 55);
        }
    }
}
