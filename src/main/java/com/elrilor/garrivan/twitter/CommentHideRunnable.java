/*
 * Leaves comment mode on the main thread: clears the view's commentMode flag, takes the reply
 * field out of layout with GONE rather than INVISIBLE, and requests a new layout so its space is
 * reclaimed.
 */
package com.elrilor.garrivan.twitter;

import android.view.View;
import android.widget.EditText;

import com.garrivan.wallpaper.R;

class CommentHideRunnable implements Runnable {
    final CommentHideListener holder;

    CommentHideRunnable(CommentHideListener holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.view.commentMode = false;
        EditText editText = (EditText) holder.view.findViewById(R.id.commentText);
        editText.setVisibility(View.GONE);
        holder.view.requestLayout();
    }
}
