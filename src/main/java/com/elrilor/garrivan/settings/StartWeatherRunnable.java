/*
 * When run, sets the settings screen's gpsPref to the given state. Only when enabled does it also
 * send a service registration for the weather service class named here, with the value 60.
 */
package com.elrilor.garrivan.settings;

import com.elrilor.garrivanSdk.GarrivanProvider;

class StartWeatherRunnable implements Runnable {
    final PrefSettings settings;
    final boolean enabled;

    StartWeatherRunnable(PrefSettings settings, boolean enabled) {
        this.settings = settings;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        settings.gpsPref.setChecked(enabled);
        if (enabled)
            GarrivanProvider.sendServiceRegistration(settings, "Weather", "com.elrilor.garrivan.weather.WeatherService", 60);
    }
}
