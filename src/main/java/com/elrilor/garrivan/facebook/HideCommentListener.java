/*
 * Listener that createCollapsedLayout attaches to the collapse animation's LayoutAction. It posts
 * a HideEditRunnable so the edit field is hidden on a later pass of the view's queue.
 */
package com.elrilor.garrivan.facebook;

import com.elrilor.garrivan.common.Action;
import com.elrilor.garrivan.common.ActionListener;

class HideCommentListener implements ActionListener
{
    final InterstitialView view;
    
    HideCommentListener(InterstitialView view)
    {
        this.view = view;
    }

    @Override
    public void onAction(Action e)
    {
        view.post(new HideEditRunnable(this));
    }
}
