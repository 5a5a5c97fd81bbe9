/*
 * Prepares the reply field on the main thread: it pins the field to its current size, fills it
 * with "@", the sender's name and a space, puts the cursor after that text, then focuses the field
 * and asks for the soft keyboard.
 */
package com.elrilor.garrivan.twitter;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elrilor.garrivanSdk.BubbleMessage;

class CommentFocusRunnable implements Runnable {
    final CommentFocusListener holder;

    CommentFocusRunnable(CommentFocusListener holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Give the field an explicit size.
        holder.editText.setMaxWidth(holder.editText.getWidth());
        holder.editText.setMaxHeight(holder.editText.getHeight());
        // Measuring with EXACTLY at the current width and height keeps the new text from resizing
        // the field.
        holder.editText.measure(View.MeasureSpec.makeMeasureSpec(holder.editText.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(holder.editText.getHeight(), View.MeasureSpec.EXACTLY));
        String name = "@" + BubbleMessage.getExtraValueFromIntent("name", holder.view.messageIntent)
                + " ";
        holder.editText.setText(name);
        // Example: name bob gives "@bob " of length 5, so the cursor sits at 5, after the space.
        holder.editText.setSelection(name.length());

        // Focus the field, then show the keyboard.
        holder.editText.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) holder.view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Focus is requested first so the field is the focused view when the keyboard is asked
        // for.
        keyboard.showSoftInput(holder.editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
