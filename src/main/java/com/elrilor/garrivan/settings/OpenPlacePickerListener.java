/*
 * When its preference is clicked, opens the PlacePicker screen through an explicit intent, using
 * the settings activity as the context, and reports the click as handled.
 */
package com.elrilor.garrivan.settings;

import android.content.Intent;
import android.preference.Preference;

import com.elrilor.garrivan.weather.PlacePicker;

class OpenPlacePickerListener implements Preference.OnPreferenceClickListener {
    final PrefSettings settings;

    OpenPlacePickerListener(PrefSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent locationIntent = new Intent(settings, PlacePicker.class);
        settings.startActivity(locationIntent);
        return true;
    }
}
