/*
 * Sends the typed reply on click: the text is read before comment mode is left, and only non-empty
 * text is posted and reported with tracker setting 62.
 */
package com.elrilor.garrivan.twitter;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garrivan.wallpaper.R;

class CommentSubmitClickListener implements View.OnClickListener {
    final InterstitialView view;

    CommentSubmitClickListener(InterstitialView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        EditText editText = (EditText) view.findViewById(R.id.commentText);
        String comment = editText.getText().toString();
        view.exitCommentMode();
        // Empty text still leaves comment mode but posts nothing and sends no tracking event.
        if (!TextUtils.isEmpty(comment)) {
            view.postComment(comment);
            view.getTracker().sendSetting(14, 62);
        }
    }
}
