/*
 * Listener that createExpandedLayout attaches to the expand animation's LayoutAction. It posts a
 * ShowKeyboardRunnable so focus and keyboard happen on a later pass of the view's queue, which
 * reads the text field kept here.
 */
package com.elrilor.garrivan.facebook;

import android.widget.EditText;

import com.elrilor.garrivan.common.Action;
import com.elrilor.garrivan.common.ActionListener;

class CommentFocusListener implements ActionListener
{
    final InterstitialView view;
    final EditText text;
    
    CommentFocusListener(InterstitialView view, EditText text)
    {
        this.view = view;
        this.text = text;
    }
    
    @Override
    public void onAction(Action e)
    {
        view.post(new ShowKeyboardRunnable(this));
    }
}
