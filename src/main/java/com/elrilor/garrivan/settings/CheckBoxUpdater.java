package com.elrilor.garrivan.settings;

/**
 * Runnable that sets the Facebook checkbox to a fixed state, so the update can be scheduled.
 */
class CheckBoxUpdater implements Runnable {

    final PrefSettings settings;
    final boolean status;

    CheckBoxUpdater(PrefSettings settings, boolean status) {
        this.settings = settings;
        this.status = status;
    }

    @Override
    public void run() {
        settings.facebookPref.setChecked(status);
    }
}
