/*
 * Looks up places by name with the platform geocoder off the main thread and fills the picker's
 * shared places list. onPreExecute replaces any open progress dialog with a new one, and geocode
 * adds entries through the picker and sorts them. showResult then closes and clears the dialog
 * before refreshing the adapter and hiding the keyboard, or shows a toast when nothing was found.
 * The task works directly on the picker's places, progressDialog and adapter fields.
 */
package com.elrilor.garrivan.weather;

import android.app.ProgressDialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivan.wallpaper.R;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

class GeocodeTask extends AsyncTask {
	final PlacePicker picker;
	private String title;
	private String query;
	
	GeocodeTask(final PlacePicker picker, final String title, final String query) {
		super();
		this.picker = picker;
		this.title = title;
		this.query = query;
	}

	/**
	 * Adds the country to the name but only if not the United States.
	 * 
	 * @param address
	 * @param name
	 * @return Updated name possibly with country appended to it.
	 */
	private String appendCountry(final Address address, String name) {
		// US addresses get no country, and a null code counts as non-US. When the country name is
		// empty and there is more than one address line, the last line stands in for it; for
		// example, "Paris" with "France" becomes "Paris, France".
		String countryCode = address.getCountryCode();
		if (countryCode == null || !"US".equals(countryCode)) {
			String countryName = address.getCountryName();
			if (TextUtils.isEmpty(countryName) && address.getMaxAddressLineIndex() > 0) {
				countryName = address.getAddressLine(address.getMaxAddressLineIndex());
			}
			// A missing name stays missing, so the entry is skipped.
			if (!TextUtils.isEmpty(countryName) && !TextUtils.isEmpty(name)) {
				name += (", " + countryName);
			}
		}
		return name;
	}

	/**
	 * Blocking call to geocode based on name.
	 * 
	 * @return true if picker.places.size() > 0
	 */
	protected Boolean geocode(final Void... params) {
		// Geocode the name using the platform geocoder.
		String name;
		String city;
		Geocoder coder = new Geocoder(picker);
		try {
			// Asks for up to 100 matches; an IOException ends the loop, and any places already
			// added are kept and still sorted.
			List<Address> addresses = coder.getFromLocationName(query, 100);
			if (addresses != null) {
				for (Address address : addresses) {
					// With two or more address lines, the first line is the display name and the
					// locality is the city, falling back to the name. Otherwise the locality
					// serves as both.
					if (address.getMaxAddressLineIndex() >= 1) {
						name = address.getAddressLine(0);
						name = appendCountry(address, name);
						city = address.getLocality();
						if (TextUtils.isEmpty(city)) {
							city = name;
						}
					} else {
						city = address.getLocality();
						name = appendCountry(address, city);
					}
					// Entries with an empty name are dropped, and addPlace also drops names
					// already listed, ignoring case.
					if (!TextUtils.isEmpty(name)) {
						picker.addPlace(name, city, address.getLatitude(), address.getLongitude());
					}
				}
			}
		} catch (IOException e) {
			// Do nothing
		}
		if (picker.places.size() > 0) {
			Collections.sort(picker.places, picker.comparator);
			return true;
		}
		return false;
	}
	
	protected void showResult(final Boolean result) {
		picker.progressDialog.cancel();
		picker.progressDialog = null;
		if (result) {
			picker.adapter.notifyDataChanged();
			//Hide the keyboard
			EditText editText = (EditText) picker.findViewById(R.id.location);
			InputMethodManager imm = (InputMethodManager)picker.getSystemService(PlacePicker.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		} else {
			Toast.makeText(picker, "No Places found", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return geocode((Void[])params);
	}
    
	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean)result);
	}
	
	@Override
	protected void onPreExecute() {
		if (picker.progressDialog != null) {
			picker.progressDialog.cancel();
			picker.progressDialog = null;
		}
		picker.progressDialog = ProgressDialog.show(picker, title, "Please Wait...", true);
	    super.onPreExecute();
	}

}
