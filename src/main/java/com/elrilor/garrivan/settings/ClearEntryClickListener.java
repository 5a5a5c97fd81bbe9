/*
 * When its preference is clicked, resets the stored last start of the plugin with id pluginId,
 * then calls broadcastWallpaperUpdate.
 */
package com.elrilor.garrivan.settings;

import android.preference.Preference;

import com.elrilor.garrivan.storage.PluginStore;

class ClearEntryClickListener implements Preference.OnPreferenceClickListener {
    final PrefSettings settings;
    final long pluginId;

    ClearEntryClickListener(PrefSettings settings, long pluginId) {
        this.settings = settings;
        this.pluginId = pluginId;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        PluginStore.resetLastStart(settings, pluginId);
        settings.broadcastWallpaperUpdate();
        // Returning false reports the click as not handled.
        return false;
    }
}
