package com.elrilor.garrivan.settings;

/**
 * An id, display name and level; NameComparator orders these by name.
 */
class NamedItem {
    final PrefSettings settings;

    long id;
    String name;
    int level;

    NamedItem(PrefSettings settings, long newId, String newName, int newLevel) {
        this.settings = settings;
        id = newId;
        name = newName;
        level = newLevel;
    }
}
