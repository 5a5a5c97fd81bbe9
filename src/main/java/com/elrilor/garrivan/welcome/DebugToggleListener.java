/*
 * Long-click handler that reads a boolean preference through the about activity, stores its
 * negation, and consumes the event.
 */
package com.elrilor.garrivan.welcome;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Flips the DEBUG flag in the "settings" preferences on a long click.
 */
class DebugToggleListener implements View.OnLongClickListener {

    final AboutAct activity;

    DebugToggleListener(AboutAct act) {
        activity = act;
    }

    @Override
    public boolean onLongClick(View v) {
        SharedPreferences settings = activity.getSharedPreferences(
                "settings", Context.MODE_PRIVATE);

        boolean debug = settings.getBoolean("DEBUG", false);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("DEBUG", !debug);
        // commit writes synchronously, and returning true keeps a normal click from following the
        // long press.
        editor.commit();
        return true;
    }

}
