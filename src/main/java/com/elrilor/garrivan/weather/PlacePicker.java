package com.elrilor.garrivan.weather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garrivan.wallpaper.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Lets the user look up a location by name and pick one of the places found.
 */
public class PlacePicker extends Activity {

    /**
     * Raw list of PlaceEntry shown by the adapter. Names are unique ignoring case, and each lookup
     * clears and refills it.
     */
    ArrayList places = new ArrayList();
    Comparator comparator = new PlaceNameComparator(this);
    PlaceListAdapter adapter;
    private SharedPreferences preferences;
    ProgressDialog progressDialog;
    
    /**
     * Adds a place unless one with the same name, ignoring case, is already listed. The first
     * entry wins, and later coordinates for that name are dropped.
     */
    final void addPlace(final String name, final String city, final double latitude, final double longitude) {
        boolean found = false;
        for (Iterator iter = places.iterator(); iter.hasNext();) {
            PlaceEntry entry = (PlaceEntry) iter.next();
            if (entry.getName().equalsIgnoreCase(name)) {
                found = true;
                break;
            }            
        }
        if (!found) {
            places.add(new PlaceEntry(name, city, latitude, longitude));
        }
    }

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     * If {@link #onSaveInstanceState} previously saved something, it's saved here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.placeslist);
        this.preferences = getSharedPreferences("settings", MODE_PRIVATE);
        String cityLocation = preferences.getString("city_location", null);
        // Prefill the search box with the city chosen last time, if there is one.
        if (!TextUtils.isEmpty(cityLocation)) {
            EditText editText = (EditText) findViewById(R.id.location);
            editText.setText(cityLocation);
        }
        adapter = new PlaceListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        final Button findButton = (Button)findViewById(R.id.find);
        findButton.setOnClickListener(new FindClickListener(this));
    }

    /**
     * Looks up the entered location with the geocoder.
     * 
     * @param view
     */
    public void onFind(View view) {
        EditText editText = (EditText) findViewById(R.id.location);
        String location = editText.getText().toString().trim();
        if (TextUtils.isEmpty(location)) {
           Toast.makeText(this, "Enter a value first", Toast.LENGTH_SHORT).show(); 
           return;
        }
        // Old results are dropped before the lookup, so the list holds only this query's places.
        places.clear();
        adapter.notifyDataChanged();
        GeocodeTask geocodeTask = new GeocodeTask(this,"Looking up location", location);
        // GeocodeTask casts its parameters to Void[], so a Void array must be passed here.
        geocodeTask.execute(new Void[0]);
    }
    
    /**
     * Saves the selected location to Preferences and starts the weather service to update the weather.
     * Also sets the "use_GPS" preferences setting to "Off" (false)
     * 
     * @param item
     */
    public void onLVItemClick(View item) {
        // The tag is the PlaceEntry set by PlaceListAdapter.getView.
        PlaceEntry entry = (PlaceEntry) item.getTag();
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as "lat,lng", for example "48.85,2.35".
        String gpsLocation = entry.getLatitude() + "," + entry.getLongitude();
        editor.putString("GPS_location", gpsLocation);
        editor.putString("city_location", entry.getCity());
        editor.putBoolean("use_GPS", false);
        // commit() writes synchronously, so the service started below sees the new place and
        // use_GPS off.
        editor.commit();
        Intent intent = new Intent();
        intent.setClassName("com.elrilor.garrivan", "com.elrilor.garrivan.weather.WeatherService");
        intent.putExtra("com.elrilor.garrivan.garrivan_action", 2);
        startService(intent);
        finish();
    }
}
