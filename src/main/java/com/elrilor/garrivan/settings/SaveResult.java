/*
 * Outcomes of the background crop save. SaveBackgroundTask turns each one into a toast or a
 * finish.
 */
package com.elrilor.garrivan.settings;

enum SaveResult {
    ok,
    fileError,
    outOfMemory,
    unknown
}
