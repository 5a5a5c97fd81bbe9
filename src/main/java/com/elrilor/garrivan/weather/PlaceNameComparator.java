/*
 * Orders place entries by name, ignoring case, for sorting the picker's list. Both arguments must
 * be PlaceEntry objects with non-null names.
 */
package com.elrilor.garrivan.weather;

import java.util.Comparator;

class PlaceNameComparator implements Comparator {
	final PlacePicker picker;
	PlaceNameComparator(final PlacePicker picker) {
		this.picker = picker;
	}
	public int compare(Object obj1, Object obj2) {
		return compareByName((PlaceEntry)obj1, (PlaceEntry) obj2);
	}

	public int compareByName(final PlaceEntry obj1, final PlaceEntry obj2 ) {
		String name1 = obj1.getName();
		String name2 = obj2.getName();
		return name1.compareToIgnoreCase(name2);
	}

}
