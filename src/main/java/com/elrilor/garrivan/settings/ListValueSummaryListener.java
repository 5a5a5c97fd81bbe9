/*
 * Sets a list preference's summary to the prefix plus a short label from
 * PrefSettings.updateShortLabels. The label is chosen by the new value's position, not taken from
 * the list's own entry text.
 */
package com.elrilor.garrivan.settings;

import android.preference.ListPreference;
import android.preference.Preference;

class ListValueSummaryListener implements Preference.OnPreferenceChangeListener {

    final PrefSettings settings;
    final String prefix;

    ListValueSummaryListener(PrefSettings settings, String prefix) {
        this.settings = settings;
        this.prefix = prefix;
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        // This is the position of newValue among the entry values. For example, the third value
        // gives 2, which selects updateShortLabels[2].
        int index = ((ListPreference) p).findIndexOfValue((String) newValue);
        // updateShortLabels must line up with the list entries by index.
        p.setSummary(prefix + String.valueOf(PrefSettings.updateShortLabels[index]));
        return true;
    }
}
