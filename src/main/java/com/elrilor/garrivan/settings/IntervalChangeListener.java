/*
 * When an interval list changes, parses the chosen value as an integer and stores it as the
 * plugin's wait time. It then shows the value, formatted, after the prefix in the summary and
 * calls broadcastWallpaperUpdate.
 */
package com.elrilor.garrivan.settings;

import android.preference.ListPreference;
import android.preference.Preference;

import com.elrilor.garrivan.storage.PluginStore;

class IntervalChangeListener implements Preference.OnPreferenceChangeListener {
    final PrefSettings settings;
    final String prefix;
    final long pluginId;
    /**
     * Indexed by the preference's index for newValue, so it must be in the same order as that
     * preference's entry values.
     */
    final CharSequence values[];

    IntervalChangeListener(PrefSettings settings, CharSequence values[], long pluginId, String prefix) {
        this.settings = settings;
        this.values = values;
        this.pluginId = pluginId;
        this.prefix = prefix;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference lpf = (ListPreference)preference;
        int index = lpf.findIndexOfValue((String)newValue);
        // Each value must be an integer string. Otherwise parseInt throws NumberFormatException
        // before anything is stored.
        int time = Integer.parseInt(values[index].toString());
        PluginStore.setWaitTime(settings, pluginId, time);

        preference.setSummary(prefix + settings.formatDuration(time));
        settings.broadcastWallpaperUpdate();
        return true;
    }
}
