/*
 * When its preference is clicked, opens the AboutAct screen through an explicit intent, using the
 * settings activity as the context, and reports the click as handled.
 */
package com.elrilor.garrivan.settings;

import android.content.Intent;
import android.preference.Preference;

import com.elrilor.garrivan.welcome.AboutAct;

class OpenAboutClickListener implements Preference.OnPreferenceClickListener {
    final PrefSettings settings;

    OpenAboutClickListener(PrefSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent aboutIntent = new Intent(settings, AboutAct.class);
        settings.startActivity(aboutIntent);
        return true;
    }

}
