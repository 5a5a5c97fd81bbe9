/*
 * Resets the stored stream_pos to positionValues[3], then closes the settings activity and opens
 * the home screen.
 */
package com.elrilor.garrivan.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;

class StreamPosResetClickListener implements Preference.OnPreferenceClickListener {

    final PrefSettings settings;


    StreamPosResetClickListener(PrefSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        // This editor writes to the SharedPreferences the preference itself reads from.
        SharedPreferences.Editor sharedPreferencesEditor = p.getEditor();
        sharedPreferencesEditor.putString("stream_pos", "user1");
        // A temporary value is committed first, and the second commit leaves positionValues[3] as
        // the stored value.
        sharedPreferencesEditor.commit();
        sharedPreferencesEditor.putString("stream_pos", PrefSettings.positionValues[3].toString());
        sharedPreferencesEditor.commit();
        // The settings activity is finished before HOME is launched, so the user lands on the home
        // screen. Returning true marks the click as handled.
        settings.finish();
        Intent i = new Intent("android.intent.action.MAIN");
        i.addCategory("android.intent.category.HOME");
        settings.startActivity(i);
        return true;
    }
}
