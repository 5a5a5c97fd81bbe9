/*
 * Forwards each click to the picker's onFind, passing the clicked view along.
 */
package com.elrilor.garrivan.weather;

import android.view.View;

class FindClickListener implements View.OnClickListener {

	final PlacePicker picker;
	FindClickListener(final PlacePicker picker) {
		this.picker = picker;
	}
	
	public void onClick(View v) {
		picker.onFind(v);
	}

}
