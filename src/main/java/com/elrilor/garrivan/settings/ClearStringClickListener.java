/*
 * When its preference is clicked, resets the stored last start of the plugin found by name rather
 * than id, then calls broadcastWallpaperUpdate. The click is reported as not handled.
 */
package com.elrilor.garrivan.settings;

import android.preference.Preference;

import com.elrilor.garrivan.storage.PluginStore;

class ClearStringClickListener implements Preference.OnPreferenceClickListener {
    final PrefSettings settings;
    final String name;

    ClearStringClickListener(PrefSettings settings, String name) {
        this.settings = settings;
        this.name = name;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        PluginStore.resetLastStartByName(settings, name);
        settings.broadcastWallpaperUpdate();
        return false;
    }
}
