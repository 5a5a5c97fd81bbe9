package com.elrilor.garrivan.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;

import com.garrivan.wallpaper.GarrivanUtils;

/**
 * Finds the current location by listening to the GPS and network providers at once. After 20
 * seconds it falls back to the last known fixes. Results go to the LocationCallback given to
 * start.
 */
public class LocationFinder {

	LocationManager locationManager;
	Handler handler;
	LocationListener gpsListener;
	LocationListener networkListener;
	LocationCallback callback;
	Runnable timeoutTask;
	private Context context;

	public LocationFinder(final Context context) {
		this.context = context;
		// A no-argument Handler binds to the current thread's Looper, so this must be constructed
		// on a thread that has one.
		handler = new Handler();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private void startGpsListener() {
		if (gpsListener == null) {
			gpsListener = new GpsLocationListener(this);
		}

		try {
			// Asks for updates at most every 1000 ms and 100 m. If the provider is missing the
			// call throws, and the listener is set to null so nothing later tries to remove it.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100.0f, gpsListener);
			GarrivanUtils.logErrorMessage("GPS locaiton listener registered");
		} catch (IllegalArgumentException e) {
			gpsListener = null;
			GarrivanUtils.logErrorMessage("GPS locaiton listener failed");
		}
	}

	/**
	 * Used for network fixes. It cancels the timeout and stops GPS updates before handing the fix
	 * on.
	 */
	void onLocationFound(final Location location) {
		handler.removeCallbacks(timeoutTask);
		GarrivanUtils.logErrorMessage("Location update timeout removed by Network location listener");
		if (gpsListener != null) {
			locationManager.removeUpdates(gpsListener);
			GarrivanUtils.logErrorMessage("GPS locaiton listener removed by Network location listener");
		}
		callback.onLocation(location);
	}

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean isBetter = true;
		if (currentBestLocation != null) {
			int TWO_MINUTES = 1000 * 60 * 2;
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location because the user has likely moved.
			if (isSignificantlyNewer) {
				isBetter = true;
				// If the new location is more than two minutes older, it must
				// be worse
			} else if (isSignificantlyOlder) {
				isBetter = false;
			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// Being more than 200 m worse is significant. Within that margin, a newer fix from
				// the same provider can still win.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = sameProvider(location.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				isBetter = isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
			}
		}
		return isBetter;
	}

	/** Checks whether two providers are the same */
	private static boolean sameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	private void startNetworkListener() {
		if (networkListener == null) {
			networkListener = new NetworkLocationListener(this);
		}
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100.0f, networkListener);
			GarrivanUtils.logErrorMessage("Network location listener registered");
		} catch (IllegalArgumentException e) {
			networkListener = null;
			GarrivanUtils.logErrorMessage("Network location listener failed");
		}
	}

	private void startTimeout() {
		if (timeoutTask == null) {
			timeoutTask = new LocationTimeoutTask(this);
		}
		// Timeout in 20 seconds
		handler.postDelayed(timeoutTask, 20000);
	}

	/**
	 * Registers both listeners before posting the timeout. A GPS fix, a network fix and the
	 * timeout each end by calling the callback.
	 */
	public void start(final LocationCallback callback) {
		this.callback = callback;
		startGpsListener();
		startNetworkListener();
		startTimeout();
	}
}
