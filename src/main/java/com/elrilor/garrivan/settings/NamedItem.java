package com.elrilor.garrivan.settings;

/**
 * An id, display name and position; NameComparator orders these by name.
 */
class NamedItem {
    final PrefSettings settings;

    long id;
    String name;
    int position;

    NamedItem(PrefSettings settings, long newId, String newName, int newPosition) {
        this.settings = settings;
        id = newId;
        name = newName;
        position = newPosition;
    }
}
