/*
 * A service that cannot be bound: onBind returns null, so a bindService caller never gets a
 * connection.
 */
package com.fw.gps.xinmai.yunyeliankong.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The alert service the screens stop on logout; nothing in the app starts it. */
public class Alert extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
