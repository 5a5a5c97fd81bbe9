/*
 * When its preference is clicked, opens the TipsAct screen through an explicit intent, using the
 * settings activity as the context, and reports the click as handled.
 */
package com.elrilor.garrivan.settings;

import android.content.Intent;
import android.preference.Preference;

import com.elrilor.garrivan.welcome.TipsAct;

class OpenTipsClickListener implements Preference.OnPreferenceClickListener {
    final PrefSettings settings;

    OpenTipsClickListener(PrefSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent tipsIntent = new Intent(settings, TipsAct.class);
        settings.startActivity(tipsIntent);
        return true;
    }
}
