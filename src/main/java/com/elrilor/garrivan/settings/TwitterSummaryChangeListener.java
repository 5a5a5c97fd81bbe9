package com.elrilor.garrivan.settings;

import android.preference.Preference;

import com.elrilor.garrivan.twitter.FriendDatabase;

/**
 * Stores the chosen level for the friend id carried by the FriendLevelPreference. The summary
 * changes only when parsing succeeds.
 */
class TwitterSummaryChangeListener implements Preference.OnPreferenceChangeListener {

    final PrefSettings settings;

    TwitterSummaryChangeListener(PrefSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        FriendDatabase friendDatabase = FriendDatabase.getInstance(settings);
        String s = (String) newValue;
        try {
            int value = Integer.parseInt(s);
            // p must be a FriendLevelPreference.
            friendDatabase.setLevel(((FriendLevelPreference) p).friendId, value);
            p.setSummary(settings.formatLevel(value));
        } catch (NumberFormatException e) {
        }
        return true;
    }
}
