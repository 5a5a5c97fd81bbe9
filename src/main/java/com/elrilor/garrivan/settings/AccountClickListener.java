package com.elrilor.garrivan.settings;

import android.preference.Preference;

import com.elrilor.garrivan.storage.PluginStore;

/**
 * Resets the last start of the provider class, then refreshes so the screen shows the reset state.
 */
class AccountClickListener implements Preference.OnPreferenceClickListener {

    final PrefSettings settings;
    final String providerClass;

    AccountClickListener(PrefSettings settings, String providerClass) {
        this.settings = settings;
        this.providerClass = providerClass;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        // The reset must happen before the refresh or the refreshed screen shows stale data.
        PluginStore.resetLastStartByName(settings, providerClass);
        settings.broadcastWallpaperUpdate();
        return false;
    }
}
