/*
 * Passes the checkbox's new checked state to postFollowCommand on each click, and marks the click
 * as handled.
 */
package com.elrilor.garrivan.settings;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

class ToggleClickListener implements Preference.OnPreferenceClickListener {

    final PrefSettings settings;

    ToggleClickListener(PrefSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        settings.postFollowCommand(((CheckBoxPreference) p).isChecked());
        return true;
    }
}
