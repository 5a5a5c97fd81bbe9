package com.garrivan.wallpaper;

/**
 * Actions on the start schedule, see GarrivanService.runAction.
 */
enum Command {
    SET_ALL, TAKE_ALL, RESET_START_TIMES, TAKE_NEXT_START, STARTED
}
