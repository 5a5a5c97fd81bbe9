/*
 * Orders NamedItem objects by name without regard to case. Names that differ only in case compare
 * as 0, and a null name throws.
 */
package com.elrilor.garrivan.settings;

import java.util.Comparator;

class NameComparator implements Comparator<NamedItem> {
    final PrefSettings settings;

    NameComparator(PrefSettings settings) {
        this.settings = settings;
    }

    public int compareByName(NamedItem s1, NamedItem s2) {
        return s1.name.compareToIgnoreCase(s2.name);
    }

    @Override
    public int compare(NamedItem first, NamedItem second) {
        return compareByName(first, second);
    }
}
