/*
 * Shows the chosen maximum display time as the summary, after the prefix, and accepts the change.
 */
package com.elrilor.garrivan.settings;

import android.preference.ListPreference;
import android.preference.Preference;

class MaxDisplayTimeSummaryListener implements Preference.OnPreferenceChangeListener {

    final PrefSettings settings;
    final String prefix;

    MaxDisplayTimeSummaryListener(PrefSettings settings, String prefix) {
        this.settings = settings;
        this.prefix = prefix;
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        // The listener runs before the new value is saved, so the label is looked up from
        // newValue, which must be a listed value.
        int index = ((ListPreference) p).findIndexOfValue((String) newValue);
        p.setSummary(prefix + ((ListPreference) p).getEntries()[index]);
        return true;
    }
}
