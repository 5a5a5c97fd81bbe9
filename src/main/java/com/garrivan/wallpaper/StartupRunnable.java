package com.garrivan.wallpaper;

/**
 * Delayed start (after onCreate and time changes): every enabled plugin is scheduled to start now.
 * The engine's frame loop starts the schedule's entries when they are due.
 */
class StartupRunnable implements Runnable {
    final GarrivanService service;

    StartupRunnable(GarrivanService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.checkStartServices();
        if (service.engine != null) {
            service.engine.scheduleDraw();
        }
    }
}
