package com.elrilor.garrivan.settings;

import android.preference.ListPreference;
import android.preference.Preference;

import com.elrilor.garrivan.storage.PluginStore;

/**
 * Saves the days-back count for one account and updates the summary with the chosen entry.
 */
class ListDbChangeListener implements Preference.OnPreferenceChangeListener {

    final PrefSettings settings;
    final long accountId;
    final String prefix;

    ListDbChangeListener(PrefSettings settings, long accountId, String prefix) {
        this.settings = settings;
        this.accountId = accountId;
        this.prefix = prefix;
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        int index = ((ListPreference) p).findIndexOfValue((String) newValue);
        // daysBackValues must line up with the list entries by index. For example, index 2 holding
        // "7" gives 7 days.
        String mString = PrefSettings.daysBackValues[index].toString();
        int daysBack = Integer.parseInt(mString);
        PluginStore.setRow(settings, accountId, daysBack);
        p.setSummary(prefix + ((ListPreference) p).getEntries()[index]);
        // The refresh comes last, so it reads the row just written.
        settings.refreshPreferences();
        return true;
    }
}
