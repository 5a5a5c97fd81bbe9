/*
 * Saves a calendar account's on/off choice when its checkbox is clicked, under calendar_accounts
 * with the checkbox title as the account name.
 */
package com.elrilor.garrivan.settings;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

class CalendarAccountClickListener implements Preference.OnPreferenceClickListener {

    final PrefSettings settings;

    CalendarAccountClickListener(PrefSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        // The cast requires a CheckBoxPreference, whose checked state is already toggled when this
        // listener runs.
        settings.storeAccount("calendar_accounts", p.getTitle().toString(), ((CheckBoxPreference) p).isChecked());
        return false;
    }
}
