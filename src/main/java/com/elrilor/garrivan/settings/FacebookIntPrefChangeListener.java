package com.elrilor.garrivan.settings;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.elrilor.garrivan.facebook.FriendStore;

/**
 * Parses the new Facebook view level. Input that is not numeric is ignored, but true is still
 * returned, so the preference stores it anyway.
 */
class FacebookIntPrefChangeListener implements Preference.OnPreferenceChangeListener {

    final PrefSettings settings;
    final PreferenceScreen screen;

    FacebookIntPrefChangeListener(PrefSettings settings, PreferenceScreen screen) {
        this.settings = settings;
        this.screen = screen;
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        FriendStore f = FriendStore.getInstance(settings);
        // newValue must be a String, otherwise the cast throws.
        String s = (String) newValue;
        try {
            int i = Integer.parseInt(s);
            settings.applyFacebookLevel(i, screen);
        } catch (NumberFormatException e) {
        }
        return true;
    }
}
