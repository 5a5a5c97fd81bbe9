/*
 * Scrolls the interstitial view when its parent's height changes. A shrink scrolls back to the
 * top. A growth, or no change, scrolls only as far as needed to keep the comment field's bottom
 * plus padding at or above the display's vertical middle.
 */
package com.elrilor.garrivan.facebook;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.widget.EditText;

import com.garrivan.wallpaper.GarrivanUtils;
import com.garrivan.wallpaper.R;
import com.elrilor.garrivan.common.DimensionListener;

class CommentScrollListener implements DimensionListener
{
    final InterstitialView view;
    
    CommentScrollListener(InterstitialView view)
    {
        this.view = view;
    }
    
    @Override
    public void onSize(int oldh, int newh)
    {
        // A new height of zero is ignored, so nothing scrolls while the parent has no size.
        if (newh == 0) return;
        
        if (newh < oldh)
        {
            view.scrollTo(0, 0);
        }
        else
        {
            // keep the comment field above the middle of the screen
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final int yCenter = metrics.heightPixels / 2;
            
            EditText editText = (EditText) view.findViewById(R.id.commentText);
            Rect rect = GarrivanUtils.getViewScreenRect(editText);
            
            int bottom = rect.bottom + view.paddingBottom;
            
            if (bottom > yCenter)
            {
                // Example: a 1280-pixel-tall display gives yCenter 640; an edit bottom of 700 with
                // paddingBottom 20 gives 720, so the view scrolls by 80. A bottom at or above 640
                // leaves the scroll unchanged.
                view.scrollTo(0, bottom - yCenter);
            }
        }
    }
}
