/*
 * When run, sets the checked state of the settings screen's followPref to the value fixed at
 * construction.
 */
package com.elrilor.garrivan.settings;

class SetCheckedRunnable implements Runnable {
    final PrefSettings settings;
    final boolean enabled;

    SetCheckedRunnable(PrefSettings settings, boolean enabled) {
        this.settings = settings;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        settings.followPref.setChecked(enabled);
    }
}
