/*
 * Click handler that switches the interstitial view into comment mode; the clicked View argument
 * is ignored.
 */
package com.elrilor.garrivan.facebook;

import android.view.View;
import android.view.View.OnClickListener;

class CommentClickListener implements OnClickListener
{
    final InterstitialView view;
    
    CommentClickListener(InterstitialView view)
    {
        this.view = view;
    }
    
    @Override
    public void onClick(View v)
    {
        view.enterCommentMode();
    }
}
