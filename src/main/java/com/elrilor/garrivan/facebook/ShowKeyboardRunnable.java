/*
 * Locks the comment field to its current size, measures it exactly at that size, focuses it and
 * asks the input method manager to show the soft keyboard.
 */
package com.elrilor.garrivan.facebook;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardRunnable implements Runnable
{
    final CommentFocusListener holder;

    ShowKeyboardRunnable(CommentFocusListener holder)
    {
        this.holder = holder;
    }

    @Override
    public void run()
    {
        // Capping max width and height at the present size keeps later text from growing the field
        // past where the expand animation left it.
        holder.text.setMaxWidth(holder.text.getWidth());
        holder.text.setMaxHeight(holder.text.getHeight());
        holder.text.measure(View.MeasureSpec.makeMeasureSpec(holder.text.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(holder.text.getHeight(), View.MeasureSpec.EXACTLY));
        holder.text.requestFocus();

        InputMethodManager imm = (InputMethodManager) holder.view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request, not a forced show, so the system may decline to open the
        // keyboard.
        imm.showSoftInput(holder.text, InputMethodManager.SHOW_IMPLICIT);
    }
}
