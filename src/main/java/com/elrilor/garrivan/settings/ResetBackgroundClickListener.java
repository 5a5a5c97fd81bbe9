/*
 * Resets the background choice by writing "0" under "background" in the private "settings"
 * preferences, then sends the "aro.garrivan.settings" broadcast and cancels the dialog. It does
 * nothing when getDialog returns null.
 */
package com.elrilor.garrivan.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

class ResetBackgroundClickListener implements View.OnClickListener {
    final BackgroundPickerDialog dialog;

    ResetBackgroundClickListener(BackgroundPickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Dialog d = dialog.getDialog();
        if (d != null) {
            SharedPreferences settings = ((Activity)dialog.getContext()).getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("background", "0");
            // commit writes synchronously, so the new value is stored before the broadcast goes
            // out.
            editor.commit();
            ((Activity)dialog.getContext()).sendBroadcast(new Intent("aro.garrivan.settings"));
            d.cancel();
        }
    }
}
