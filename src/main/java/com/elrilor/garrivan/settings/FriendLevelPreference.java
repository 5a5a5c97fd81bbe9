/*
 * A ListPreference that carries the settings screen and a friend id, friendId, which can still be
 * changed after construction.
 */
package com.elrilor.garrivan.settings;

import android.content.Context;
import android.preference.ListPreference;

class FriendLevelPreference extends ListPreference {

    final PrefSettings settings;
    long friendId;

    public FriendLevelPreference(PrefSettings settings, Context context, long newId) {
        super(context);
        this.settings = settings;
        friendId = newId;
    }
}
