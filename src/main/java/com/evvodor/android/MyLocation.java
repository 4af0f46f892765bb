/*
 * Registers one listener with the GPS and network providers, seeds the last location from what
 * either already knows, and replaces it with each new fix. Callers start updates with a context
 * and a callback, read GetCoordinate at any time, and call stopLocationUpdates to unregister. The
 * callback hears each new fix but not the seeded one.
 */
package com.evvodor.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

// Listens to the device's location providers and keeps the last location it got
public class MyLocation {
	protected static final String TAG = "MyLocation";

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	LocationManager lm;
	LocationResult locationResult;
	Location lastLocation;

	LocationListener listener = new LocationListener() {
		public void onLocationChanged(final Location location) {
			lastLocation = location;
			if (locationResult != null)
				locationResult.gotLocation(location);
		}

		public void onProviderDisabled(final String provider) {
		}

		public void onProviderEnabled(final String provider) {
		}

		public void onStatusChanged(final String provider, final int status,
				final Bundle extras) {
		}
	};

	public void startLocationUpdates(final Context context,
			final LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (final String provider : new String[] {
				LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				final Location known = lm.getLastKnownLocation(provider);
				// GPS is asked first, so its known location wins when both providers have one; any
				// later fix replaces it.
				if (known != null && lastLocation == null)
					lastLocation = known;
				// Asks each provider for updates with a 60 s minimum interval and a 100 m minimum
				// distance.
				lm.requestLocationUpdates(provider, 60000, 100, listener);
			} catch (final SecurityException e) {
				Log.e(TAG, "no permission for " + provider);
			} catch (final IllegalArgumentException e) {
				Log.e(TAG, "no provider " + provider);
			}
		}
	}

	public void stopLocationUpdates() {
		if (lm != null)
			lm.removeUpdates(listener);
	}

	public Coordinate GetCoordinate() {
		// Null until a known location or a fix has arrived.
		if (lastLocation == null)
			return null;
		return new Coordinate(lastLocation.getLatitude(),
				lastLocation.getLongitude());
	}
}
