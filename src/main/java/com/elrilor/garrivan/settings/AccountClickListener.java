package com.elrilor.garrivan.settings;

import android.preference.Preference;

import com.elrilor.garrivan.storage.PluginStore;

/**
 * Resets the last start of the named account, then refreshes so the screen shows the reset state.
 */
class AccountClickListener implements Preference.OnPreferenceClickListener {

    final PrefSettings settings;
    final String accountName;

    AccountClickListener(PrefSettings settings, String accountName) {
        this.settings = settings;
        this.accountName = accountName;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        // The reset must happen before the refresh or the refreshed screen shows stale data.
        PluginStore.resetLastStartByName(settings, accountName);
        settings.broadcastWallpaperUpdate();
        return false;
    }
}
