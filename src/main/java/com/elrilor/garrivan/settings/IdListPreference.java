package com.elrilor.garrivan.settings;

import android.content.Context;
import android.preference.ListPreference;

/**
 * A ListPreference carrying a numeric id alongside its value.
 */
class IdListPreference extends ListPreference {

    final PrefSettings settings;
    long id;

    public IdListPreference(PrefSettings settings, Context context, long newId) {
        super(context);
        this.settings = settings;
        id = newId;
    }
}
