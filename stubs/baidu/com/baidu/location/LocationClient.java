/*
 * Stand-in for the Baidu location SDK. There is no location device on the JVM: start/stop only
 * record the state and no fix is ever reported by the client itself. Its listeners and options
 * can be read back.
 */
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationClient {

	private static boolean agreePrivacy;

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption locOption;
	private boolean started;

	public LocationClient(Context context) {
	}

	public static void setAgreePrivacy(boolean agree) {
		agreePrivacy = agree;
	}

	public static boolean isAgreePrivacy() {
		return agreePrivacy;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * The registered listeners, in the order they were registered.
	 */
	public List<BDLocationListener> getLocationListeners() {
		return Collections.unmodifiableList(new ArrayList<BDLocationListener>(listeners));
	}

	public void setLocOption(LocationClientOption option) {
		locOption = option;
	}

	public LocationClientOption getLocOption() {
		return locOption;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
