/*
 * Whenever a ListPreference's value changes, sets its summary to a fixed prefix followed by the
 * label of the chosen entry.
 */
package com.elrilor.garrivan.settings;

import android.preference.ListPreference;
import android.preference.Preference;

class EntrySummaryListener implements Preference.OnPreferenceChangeListener {
    final PrefSettings settings;
    final String prefix;

    EntrySummaryListener(PrefSettings settings, String prefix) {
        this.settings = settings;
        this.prefix = prefix;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference pref = (ListPreference) preference;
        // newValue must be one of the entry values. An unknown value gives index -1, and the array
        // lookup throws.
        int index = pref.findIndexOfValue((String)newValue);
        preference.setSummary(prefix + pref.getEntries()[index]);
        // Returning true lets the preference store the new value.
        return true;
    }
}
