/*
 * Leaves comment mode and sets the comment field to GONE, which, unlike INVISIBLE, frees its
 * space. It then requests a new layout.
 */
package com.elrilor.garrivan.facebook;

import android.view.View;
import android.widget.EditText;

import com.garrivan.wallpaper.R;

class HideEditRunnable implements Runnable
{
    final HideCommentListener holder;

    HideEditRunnable(HideCommentListener holder)
    {
        this.holder = holder;
    }

    @Override
    public void run()
    {
        holder.view.commentMode = false;

        EditText editText = (EditText) holder.view.findViewById(R.id.commentText);
        editText.setVisibility(View.GONE);
        holder.view.requestLayout();
    }
}
