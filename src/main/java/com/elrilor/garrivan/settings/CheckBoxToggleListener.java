/*
 * Writes the checkbox state for plugin pluginId to PluginStore whenever its preference is clicked,
 * then calls broadcastWallpaperUpdate on the settings screen.
 */
package com.elrilor.garrivan.settings;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.elrilor.garrivan.storage.PluginStore;

class CheckBoxToggleListener implements Preference.OnPreferenceClickListener {
    final PrefSettings settings;
    final long pluginId;

    CheckBoxToggleListener(PrefSettings settings, long pluginId) {
        this.settings = settings;
        this.pluginId = pluginId;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        CheckBoxPreference pref = (CheckBoxPreference) preference;
        // A CheckBoxPreference toggles itself before its click listener runs, so isChecked already
        // gives the new state.
        boolean enabled = pref.isChecked();
        PluginStore.setEnabled(settings, pluginId, enabled);
        settings.broadcastWallpaperUpdate();
        return true;
    }
}
