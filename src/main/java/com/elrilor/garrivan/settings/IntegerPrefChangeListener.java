package com.elrilor.garrivan.settings;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.elrilor.garrivan.twitter.FriendDatabase;

/**
 * Parses the new value as an integer view level. Input that is not numeric is ignored, but true is
 * still returned, so the preference stores it anyway.
 */
class IntegerPrefChangeListener implements Preference.OnPreferenceChangeListener {

    final PrefSettings settings;
    final PreferenceScreen screen;

    IntegerPrefChangeListener(PrefSettings settings, PreferenceScreen screen) {
        this.settings = settings;
        this.screen = screen;
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        FriendDatabase f = FriendDatabase.getInstance(settings);
        // newValue must be a String, otherwise the cast throws.
        String s = (String) newValue;
        try {
            int i = Integer.parseInt(s);
            settings.applyTwitterLevel(i, screen);
        } catch (NumberFormatException e) {
        }
        return true;
    }
}
