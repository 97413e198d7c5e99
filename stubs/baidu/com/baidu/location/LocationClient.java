/*
 * Stand-in for the Baidu location SDK. Like the real client it takes its fixes from the phone's
 * location: start() asks Android's LocationManager for updates from the GPS and network providers
 * the device has (at the option's scan span, on the main looper) and reports the newest last known
 * location; each android.location.Location goes to every listener as a BDLocation. stop() removes
 * the updates. No coordinate conversion is made.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final LocationManager locationManager;
	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location);
		}
	};
	private LocationClientOption locOption;

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The stand-in keeps no privacy state: the phone's own permissions govern its fixes. */
	public static void setAgreePrivacy(boolean agree) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		locOption = option;
	}

	public void start() {
		// A missing option gives span 0, and Android then sends updates without pause; the Baidu
		// SDK treats a span below 1000 ms as a request for a single fix.
		long span = locOption == null ? 0 : locOption.getScanSpan();
		Location newest = null;
		List<String> providers = locationManager.getAllProviders();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (providers.contains(provider)) {
				locationManager.requestLocationUpdates(provider, span, 0, updates, Looper.getMainLooper());
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (newest == null || last.getTime() > newest.getTime())) {
					newest = last;
				}
			}
		}
		if (newest != null) {
			// Listeners get this cached fix before start returns, unlike the Baidu client, which
			// reports later.
			report(newest);
		}
	}

	public void stop() {
		locationManager.removeUpdates(updates);
	}

	private void report(Location location) {
		BDLocation fix = new BDLocation();
		fix.setLatitude(location.getLatitude());
		fix.setLongitude(location.getLongitude());
		fix.setRadius(location.getAccuracy());
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(fix);
		}
	}
}
