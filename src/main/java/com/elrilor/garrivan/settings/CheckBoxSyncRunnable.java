package com.elrilor.garrivan.settings;

/**
 * Sets the Twitter checkbox and then recomputes the dependent preference states.
 */
class CheckBoxSyncRunnable implements Runnable {

    final PrefSettings settings;
    final boolean status;

    CheckBoxSyncRunnable(PrefSettings instance, boolean status) {
        this.settings = instance;
        this.status = status;
    }

    @Override
    public void run() {
        settings.twitterPref.setChecked(status);
        // Runs after setChecked so the recomputed states see the new value.
        settings.updateFollowEnabled();
    }
}
