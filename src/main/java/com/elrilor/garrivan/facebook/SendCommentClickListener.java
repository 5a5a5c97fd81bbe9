/*
 * Handles the send button. It reads the comment text and leaves comment mode, then posts the
 * comment and records tracker setting 14/56 only when the text is non-empty.
 */
package com.elrilor.garrivan.facebook;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.garrivan.wallpaper.R;

class SendCommentClickListener implements OnClickListener
{
    final InterstitialView view;
    SendCommentClickListener(InterstitialView view)
    {
        this.view = view;
    }
    
    @Override
    public void onClick(View v)
    {
        EditText commentText = (EditText) view.findViewById(R.id.commentText);
        // The text is captured before exitCommentMode runs, so leaving comment mode cannot affect
        // what gets posted.
        String comment = commentText.getText().toString();
        
        view.exitCommentMode();
        
        if (!TextUtils.isEmpty(comment))
        {
            view.postComment(comment);
            view.getTracker().sendSetting(14, 56);
        }
    }
}
