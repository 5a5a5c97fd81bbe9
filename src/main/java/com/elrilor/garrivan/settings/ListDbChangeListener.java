package com.elrilor.garrivan.settings;

import android.preference.ListPreference;
import android.preference.Preference;

import com.elrilor.garrivan.storage.PluginStore;

/**
 * Saves the row for one plugin and updates the summary with the chosen entry.
 */
class ListDbChangeListener implements Preference.OnPreferenceChangeListener {

    final PrefSettings settings;
    final long pluginId;
    final String prefix;

    ListDbChangeListener(PrefSettings settings, long pluginId, String prefix) {
        this.settings = settings;
        this.pluginId = pluginId;
        this.prefix = prefix;
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        int index = ((ListPreference) p).findIndexOfValue((String) newValue);
        // rowValues must line up with the list entries by index. For example, index 2 holding
        // "2" gives row 2.
        String rowValue = PrefSettings.rowValues[index].toString();
        int row = Integer.parseInt(rowValue);
        PluginStore.setRow(settings, pluginId, row);
        p.setSummary(prefix + ((ListPreference) p).getEntries()[index]);
        // The refresh comes last, so it reads the row just written.
        settings.broadcastWallpaperUpdate();
        return true;
    }
}
